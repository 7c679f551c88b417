/*
 * Validates an IMAP step by checking its named credential against the IMAP credential type and
 * returns the helper's errors for StepType.IMAP unchanged. Spring creates it as a component and
 * injects the helper through the Lombok-generated constructor.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ImapStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ImapStepValidator implements StepValidator<ImapStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.IMAP;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final ImapStepProperties properties) {
        // The step type and the credential type share the IMAP name but come from separate enums.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.IMAP);
    }

}
