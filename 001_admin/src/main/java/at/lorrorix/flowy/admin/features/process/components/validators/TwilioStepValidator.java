/*
 * Checks a Twilio step's properties by running the credential helper on the step's credential
 * name, expecting a Twilio credential, and the template helper on its text template, then
 * returning both sets of errors in one list.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.TwilioStepProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.val;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TwilioStepValidator implements StepValidator<TwilioStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;
    private final TemplateValidationHelper templateValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.TWILIO;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(
        @NonNull final TwilioStepProperties properties
    ) {
        // The credential helper's list is extended in place with addAll, so that helper must
        // return a modifiable list; credential errors come before template errors in the result.
        val errors = credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.TWILIO);
        val templateErrors = templateValidationHelper.validate(properties.getTextTemplate(), getType());
        errors.addAll(templateErrors);
        return errors;
    }

}
