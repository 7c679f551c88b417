/*
 * Runs one PaymentSense Connect-E step. It resolves the credential values first, then calls the
 * client method that matches the step's action. Actions that work on an existing session take
 * their access token either literally or from the steps cache. Every action yields a result, which
 * is stored in the cache under the target object when one is set.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.PaymentSenseConnectE;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.PaymentSenseConnectEProperties;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectEAccessTokenParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectECrossReferenceParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectEParameters;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class PaymentSenseConnectEStepExecutor implements StepExecutor<PaymentSenseConnectEProperties> {

  private final CredentialsManager credentialsManager;
  private final PaymentSenseConnectE paymentSenseConnectE;
  private final StepsCache stepsCache;

  @Override
  public void execute(final StepArguments<PaymentSenseConnectEProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    // Credentials are resolved before dispatch, so an unresolvable credential name fails every
    // action.
    final var credentialValues = getCredentials(stepArguments);

    // An exhaustive switch expression over the action enum with no default. Every action constant
    // needs an arm for this to compile, and each arm yields the value stored below.
    final var result = switch (properties.getAction()) {
      case CROSS_REFERENCE_PAYMENT -> crossReferencePayment(credentialValues, properties, stepArguments);
      case PAYMENT_DETAILS -> paymentDetails(credentialValues, properties, stepArguments);
      case RESUME_PAYMENT -> resumePayment(credentialValues, properties, stepArguments);
      case ACCESS_TOKEN -> accessToken(credentialValues, properties);
      case REVOKE_ACCESS_TOKEN -> revokeAccessToken(credentialValues, properties, stepArguments);
      case PAYMENT_METHODS -> paymentMethods(credentialValues);
    };

    // Without a target object, the result is discarded.
    if (properties.getTargetObject() != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }
  }

  @Override
  public StepType getType() {
    return StepType.PAYMENT_SENSE_CONNECT_E;
  }

  /**
   * Creates a new access token from its own parameter type, so it is the only token-related action
   * that does not read an existing token.
   */
  private Object accessToken(
      final PaymentSenseConnectECredentialValues credentialValues,
      final PaymentSenseConnectEProperties properties) {
    final var parameters = (PaymentSenseConnectEAccessTokenParameters) properties.getParameters();
    return paymentSenseConnectE.accessToken(credentialValues, parameters);
  }

  private Object paymentDetails(
      final PaymentSenseConnectECredentialValues credentialValues,
      final PaymentSenseConnectEProperties properties,
      final StepArguments<PaymentSenseConnectEProperties> stepArguments) {

    // The parameters must be PaymentSenseConnectEParameters, or a subtype, for this action, or the
    // cast throws ClassCastException.
    final var parameters = (PaymentSenseConnectEParameters) properties.getParameters();
    final var accessToken = getAccessToken(stepArguments, parameters);
    return paymentSenseConnectE.paymentDetails(credentialValues, accessToken);
  }

  private Object resumePayment(
      final PaymentSenseConnectECredentialValues credentialValues,
      final PaymentSenseConnectEProperties properties,
      final StepArguments<PaymentSenseConnectEProperties> stepArguments) {

    final var parameters = (PaymentSenseConnectEParameters) properties.getParameters();
    final var accessToken = getAccessToken(stepArguments, parameters);
    return paymentSenseConnectE.resumePayment(credentialValues, accessToken);
  }

  private Object crossReferencePayment(
      final PaymentSenseConnectECredentialValues credentialValues,
      final PaymentSenseConnectEProperties properties,
      final StepArguments<PaymentSenseConnectEProperties> stepArguments) {

    // The cross-reference parameters are a PaymentSenseConnectEParameters subtype, so they carry
    // the access token as well as the cross-reference payment body.
    final var parameters = (PaymentSenseConnectECrossReferenceParameters) properties.getParameters();
    final var accessToken = getAccessToken(stepArguments, parameters);
    return paymentSenseConnectE.crossReferencePayment(credentialValues, accessToken,
        parameters.getCrossReferencePayment());
  }

  private Object revokeAccessToken(
      final PaymentSenseConnectECredentialValues credentialValues,
      final PaymentSenseConnectEProperties properties,
      final StepArguments<PaymentSenseConnectEProperties> stepArguments) {

    final var parameters = (PaymentSenseConnectEParameters) properties.getParameters();
    final var accessToken = getAccessToken(stepArguments, parameters);
    return paymentSenseConnectE.revokeAccessToken(credentialValues, accessToken);
  }

  /**
   * Needs only the credentials; no token or parameters are read.
   */
  private Object paymentMethods(final PaymentSenseConnectECredentialValues credentialValues) {
    return paymentSenseConnectE.paymentMethods(credentialValues);
  }

  /**
   * A value starting with "$." is read from the steps cache as a path for this event, and any
   * other value is used as the token unchanged. For example, "$.session.token" is looked up, while
   * "abc123" is sent as is. A null token throws NullPointerException at startsWith.
   */
  private String getAccessToken(
      final StepArguments<PaymentSenseConnectEProperties> stepArguments,
      final PaymentSenseConnectEParameters parameters) {
    final var accessToken = parameters.getAccessToken();
    return accessToken.startsWith("$.")
        ? stepsCache.get(stepArguments.getEventEntity().getId(), accessToken, String.class)
        : accessToken;
  }

  private PaymentSenseConnectECredentialValues getCredentials(
      final StepArguments<PaymentSenseConnectEProperties> stepArguments) {

    final var properties = stepArguments.getStep().getProperties();
    // The credential name itself goes through the cache lookup before the values are loaded by
    // that name.
    final var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(),
        properties.getCredentialName(),
        String.class);
    return credentialsManager.getValues(credentialName, PaymentSenseConnectECredentialValues.class);
  }

}
