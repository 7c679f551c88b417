/*
 * Spring component that validates an SSH step by passing its credential name to the shared
 * credential helper. It accepts two credential types, not one. The helper's error list is returned
 * unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.SshStepProperties;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SshStepValidator implements StepValidator<SshStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // Passed to the helper through getType() in validate along with the credential name.
    return StepType.SSH;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final SshStepProperties properties) {
    // Uses the helper overload that takes a Set, offering both SSH and SSH_KEY as accepted types.
    // Set.of builds an immutable set and rejects duplicate or null elements.
    return credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      Set.of(ProcessCredentialType.SSH, ProcessCredentialType.SSH_KEY)
    );
  }

}
