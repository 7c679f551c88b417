/*
 * Spring component that validates a PaymentSense Connect E step by passing its credential name to
 * the shared credential helper. The helper also receives this validator's step type and the one
 * accepted credential type. Its error list is returned as is.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.PaymentSenseConnectEProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Validates the credential of the PaymentSense Connect E step.
 */
@Component
@RequiredArgsConstructor
public class PaymentSenseConnectEStepValidator implements StepValidator<PaymentSenseConnectEProperties> {

  private final CredentialValidationHelper credentialValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // Also fed to the helper through getType() in validate, so the helper knows which step kind
    // the credential belongs to.
    return StepType.PAYMENT_SENSE_CONNECT_E;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final PaymentSenseConnectEProperties properties) {
    // Only the credential is checked, and PAYMENT_SENSE_CONNECT_E is the sole credential type
    // offered.
    return credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.PAYMENT_SENSE_CONNECT_E
    );
  }

}
