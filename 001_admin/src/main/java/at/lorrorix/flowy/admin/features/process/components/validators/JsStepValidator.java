/*
 * Validates a JavaScript step in two parts: its credential must match the SCRIPT credential type,
 * and its listed libraries are checked as JS libraries. It takes the same LanguageStepProperties
 * as the Groovy validator, and getType plus LibraryType.JS are what make it the JavaScript
 * variant.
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
public class JsStepValidator implements StepValidator<LanguageStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;
    private final LibrariesValidationHelper librariesValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.JS;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final LanguageStepProperties properties) {
        // StepType.JS is written out here instead of calling getType(), which returns the same
        // value. The returned list is appended to below, so it must be modifiable.
        final List<ValidationError> errors =
            credentialValidationHelper.validate(properties.getCredentialName(), StepType.JS, ProcessCredentialType.SCRIPT);
        final List<ValidationError> librariesErrors =
            librariesValidationHelper.validate(properties.getLibrariesNames(), StepType.JS, LibraryType.JS);
        // Credential errors are listed before library errors in the single returned list.
        errors.addAll(librariesErrors);
        return errors;
    }

}
