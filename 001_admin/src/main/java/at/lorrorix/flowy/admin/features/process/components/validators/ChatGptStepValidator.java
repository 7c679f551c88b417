/*
 * Validates a ChatGPT step by checking its named credential and reports any problems as a list of
 * ValidationError. Spring creates it as a component, and getType tells callers which step type it
 * serves.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.chat_gpt.ChatGPTStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ChatGptStepValidator implements StepValidator<ChatGPTStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.CHAT_GPT;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final ChatGPTStepProperties properties) {
        // Passes the step's credential name, getType() and the OPEN_AI credential type to the
        // helper, and returns the helper's list unchanged.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.OPEN_AI);
    }

}
