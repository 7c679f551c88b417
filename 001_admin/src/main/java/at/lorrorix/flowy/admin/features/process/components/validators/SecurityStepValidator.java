/*
 * Spring component that validates a security step by passing its credential name to the shared
 * credential helper. The helper also receives this validator's step type and the SECURITY
 * credential type. Its error list is returned unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.SecurityStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SecurityStepValidator implements StepValidator<SecurityStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // Handed to the helper via getType(), so the credential check knows which step kind it serves.
    return StepType.SECURITY;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final SecurityStepProperties properties) {
    // SECURITY is the single accepted credential type; only the credential is validated.
    return credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.SECURITY
    );
  }

}
