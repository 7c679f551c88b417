/*
 * Spring component that validates an S3 step by passing its credential name to the shared
 * credential helper. The helper also receives this validator's step type and the AWS credential
 * type. Its error list is returned unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.S3StepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class S3StepValidator implements StepValidator<S3StepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // getType() in validate passes this step type to the helper together with the credential name.
    return StepType.S3;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final S3StepProperties properties) {
    // AWS is the only credential type offered; no other S3 property is checked.
    return credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.AWS
    );
  }

}
