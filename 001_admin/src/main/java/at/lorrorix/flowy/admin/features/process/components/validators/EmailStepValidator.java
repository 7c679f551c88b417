/*
 * Validates an email step by running two checks: its credential against the SMTP credential type,
 * and its text template through the template helper. Spring injects both helpers through the
 * Lombok-generated constructor, and their error lists are joined into one result.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.EmailStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class EmailStepValidator implements StepValidator<EmailStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;
    private final TemplateValidationHelper templateValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.EMAIL;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final EmailStepProperties properties) {
        // The credential list becomes the result and is appended to below, so the helper must
        // return a modifiable list; an immutable one would make addAll throw
        // UnsupportedOperationException.
        final List<ValidationError> errors =
            credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.SMTP);
        final List<ValidationError> templateErrors =
            templateValidationHelper.validate(properties.getTextTemplate(), getType());
        // Credential errors come first, then template errors, so both kinds are reported together
        // rather than stopping at the first problem.
        errors.addAll(templateErrors);
        return errors;
    }

}
