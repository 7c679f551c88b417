/*
 * Spring component that validates a REST step's credential and body template. It first picks the
 * credential type from the step's auth type. It then checks the credential and the body text with
 * the shared helpers, but skips any value that is a runtime "$." reference. Both results are
 * collected into one list.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.RestStepProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RestStepValidator implements StepValidator<RestStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;
  private final TemplateValidationHelper templateValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    return StepType.REST;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final RestStepProperties properties) {
    // The switch has no default, so it must cover every auth type constant; adding a new constant
    // will stop this from compiling until a case is added.
    final ProcessCredentialType credentialType = switch (properties.getAuthType()) {
      // No auth type falls back to the plain REST credential type. For example, a null auth type
      // with credential "api" checks "api" against REST, while BEARER checks it against
      // REST_BEARER.
      case null -> ProcessCredentialType.REST;
      case BASIC -> ProcessCredentialType.REST_BASIC;
      case BEARER -> ProcessCredentialType.REST_BEARER;
    };
    // Starts empty, so a step with no credential and no body yields no errors.
    final var errors = new ArrayList<ValidationError>();

    // Values starting with "$." are resolved at runtime and can't be checked here
    if (properties.getCredentialName() != null && !properties.getCredentialName().startsWith("$.")) {
      errors.addAll(credentialValidationHelper.validate(
        properties.getCredentialName(),
        getType(),
        credentialType)
      );
    }
    // The "$." skip applies to the body text too. This guard checks only that the body template is
    // present; the text it holds must be non-null before startsWith is called.
    if (properties.getBodyTemplate() != null && !properties.getBodyTemplate().getTextTemplate().startsWith("$.")) {
      final var templateErrors = templateValidationHelper.validate(
        properties.getBodyTemplate().getTextTemplate(),
        getType()
      );
      errors.addAll(templateErrors);
    }

    return errors;
  }

}
