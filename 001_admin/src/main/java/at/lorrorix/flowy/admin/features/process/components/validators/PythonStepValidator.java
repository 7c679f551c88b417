/*
 * Spring component that validates a Python step in two parts. It checks the step's credential
 * against the SCRIPT credential type and its library names against the PYTHON library type. The
 * library errors are appended to the credential errors, and that combined list is returned.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.LibrariesValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.PythonStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PythonStepValidator implements StepValidator<PythonStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;
  /**
   * Checks the list of library names the step declares.
   */
  private final LibrariesValidationHelper librariesValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    return StepType.PYTHON;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final PythonStepProperties properties) {
    // The list returned here becomes the result, so credential errors always come before library
    // errors.
    final var errors = credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.SCRIPT
    );
    // Receives the whole collection of names at once, not one name per call.
    final var librariesErrors = librariesValidationHelper.validate(
      properties.getLibrariesNames(),
      getType(),
      LibraryType.PYTHON
    );
    // addAll requires the credential helper to return a modifiable list; an unmodifiable one would
    // throw UnsupportedOperationException.
    errors.addAll(librariesErrors);
    return errors;
  }

}
