/*
 * Validates a Groovy script step in two parts: the credential must match the SCRIPT credential
 * type, and the listed libraries are checked as GROOVY libraries. It takes the same
 * LanguageStepProperties as the JS validator, so only getType and the LibraryType passed here tell
 * the two apart.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.LibrariesValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GroovyStepValidator implements StepValidator<LanguageStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;
    private final LibrariesValidationHelper librariesValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.GROOVY;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final LanguageStepProperties properties) {
        // This list is extended below, so the credential helper must hand back a modifiable list.
        final List<ValidationError> errors =
            credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.SCRIPT);
        final List<ValidationError> librariesErrors =
            librariesValidationHelper.validate(properties.getLibrariesNames(), getType(), LibraryType.GROOVY);
        // Library errors follow credential errors in the combined result, so a step with a bad
        // credential and a bad library reports both.
        errors.addAll(librariesErrors);
        return errors;
    }

}
