/*
 * Spring component that validates a Slack step. It checks the step's credential against the SLACK
 * credential type, then checks its message text with the template helper. It returns the
 * credential errors followed by the template errors in one list.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.SlackStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SlackStepValidator implements StepValidator<SlackStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;
  /**
   * Validates the message text template that the step carries.
   */
  private final TemplateValidationHelper templateValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    return StepType.SLACK;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final SlackStepProperties properties) {
    // The list returned here becomes the result, so credential errors always come first.
    final var errors = credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.SLACK
    );
    // The template is checked whether or not the credential check found errors.
    final var templateErrors = templateValidationHelper.validate(
      properties.getTextTemplate(),
      getType()
    );
    // Appending requires the credential helper's list to be modifiable, or addAll throws
    // UnsupportedOperationException.
    errors.addAll(templateErrors);
    return errors;
  }

}
