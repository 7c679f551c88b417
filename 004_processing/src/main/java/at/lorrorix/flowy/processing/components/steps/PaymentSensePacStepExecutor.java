/*
 * Runs one PaymentSense PAC terminal step: listing terminals, reading one terminal, starting,
 * reading or cancelling a transaction, answering a signature request, and starting or reading a
 * report. Credentials are resolved first; the action then selects a helper that casts the step
 * parameters to the type that action needs. Terminal and request ids come either literally or from
 * the steps cache, and any result is stored under the target object when one is set.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.PaymentSensePac;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.PaymentSensePacProperties;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacReportParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacRequestIdParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacSignatureParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacStartTransactionParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacTerminalIdParameters;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class PaymentSensePacStepExecutor implements StepExecutor<PaymentSensePacProperties> {

  private final CredentialsManager credentialsManager;
  private final PaymentSensePac paymentSensePac;
  private final StepsCache stepsCache;

  @Override
  public void execute(final StepArguments<PaymentSensePacProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    final var credentialValues = getCredentials(stepArguments);

    // The result stays null unless the chosen action returns data.
    Object result = null;
    switch (properties.getAction()) {
      case GET_TERMINALS -> result = getTerminals(credentialValues);
      case GET_TERMINAL -> result = getTerminal(credentialValues, properties, stepArguments);
      case START_TRANSACTION -> result = startTransaction(credentialValues, properties, stepArguments);
      case GET_TRANSACTION -> result = getTransaction(credentialValues, properties, stepArguments);
      // SIGNATURE and CANCEL_TRANSACTION return nothing, so when a target object is set, null is
      // written to the cache for them.
      case SIGNATURE -> signature(credentialValues, properties, stepArguments);
      case CANCEL_TRANSACTION -> cancelTransaction(credentialValues, properties, stepArguments);
      case START_REPORT -> result = startReport(credentialValues, properties, stepArguments);
      case GET_REPORT -> result = getReport(credentialValues, properties, stepArguments);
      // Any other action makes no call, and with a target object set it also stores null.
      default -> {
      }
    }

    if (properties.getTargetObject() != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }
  }

  @Override
  public StepType getType() {
    return StepType.PAYMENT_SENSE_PAC;
  }

  /**
   * Needs only the credentials, since it lists every terminal of the account.
   */
  private Object getTerminals(final PaymentSensePacCredentialValues credentialValues) {
    return paymentSensePac.getTerminals(credentialValues);
  }

  private Object getTerminal(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    // The parameters must be PaymentSensePacTerminalIdParameters for this action, or the cast
    // throws ClassCastException.
    final var parameters = (PaymentSensePacTerminalIdParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    return paymentSensePac.getTerminal(
        credentialValues,
        terminalId);
  }

  private Object startTransaction(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    // Start-transaction parameters extend the terminal-id type, so one object supplies both the
    // terminal id and the transaction body.
    final var parameters = (PaymentSensePacStartTransactionParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    return paymentSensePac.postTransaction(credentialValues, terminalId, parameters.getTransaction());
  }

  private Object getTransaction(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    // Request-id parameters also extend the terminal-id type, because a transaction is addressed
    // by terminal and request id together.
    final var parameters = (PaymentSensePacRequestIdParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    final var requestId = getRequestId(stepArguments, parameters);
    return paymentSensePac.getTransaction(credentialValues, terminalId, requestId);
  }

  /**
   * Sends whether the signature was accepted for the given request on the terminal; nothing is
   * returned.
   */
  private void signature(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    // Signature parameters are passed to both id lookups, so they extend the request-id type.
    final var parameters = (PaymentSensePacSignatureParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    final var requestId = getRequestId(stepArguments, parameters);
    paymentSensePac.putSignature(credentialValues, terminalId, requestId, parameters.getAccepted());
  }

  /**
   * Deletes the transaction identified by terminal and request id; nothing is returned.
   */
  private void cancelTransaction(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    final var parameters = (PaymentSensePacRequestIdParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    final var requestId = getRequestId(stepArguments, parameters);
    paymentSensePac.deleteTransaction(credentialValues, terminalId, requestId);
  }

  /**
   * Starts a report of the configured type on the terminal and returns the client's response.
   */
  private Object startReport(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    final var parameters = (PaymentSensePacReportParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    return paymentSensePac.postReport(credentialValues, terminalId, parameters.getReportType());
  }

  /**
   * Reads a report by terminal and request id, using the same parameter type as a transaction
   * lookup.
   */
  private Object getReport(
      final PaymentSensePacCredentialValues credentialValues,
      final PaymentSensePacProperties properties,
      final StepArguments<? extends StepProperties> stepArguments) {

    final var parameters = (PaymentSensePacRequestIdParameters) properties.getParameters();
    final var terminalId = getTerminalId(stepArguments, parameters);
    final var requestId = getRequestId(stepArguments, parameters);
    return paymentSensePac.getReport(credentialValues, terminalId, requestId);
  }

  /**
   * An id starting with "$." is read from the steps cache as a path for this event, and any other
   * id is used unchanged. For example, "$.terminal.id" is looked up, while "T1" is sent as is. A
   * null id throws NullPointerException at startsWith.
   */
  private String getTerminalId(
      final StepArguments<? extends StepProperties> stepArguments,
      final PaymentSensePacTerminalIdParameters properties) {
    final var terminalId = properties.getTerminalId();
    return terminalId.startsWith("$.")
        ? stepsCache.get(stepArguments.getEventEntity().getId(), terminalId, String.class)
        : terminalId;
  }

  /**
   * Uses the same "$." rule as getTerminalId, applied to the request id.
   */
  private String getRequestId(
      final StepArguments<? extends StepProperties> stepArguments,
      final PaymentSensePacRequestIdParameters properties) {
    final var requestId = properties.getRequestId();
    return requestId.startsWith("$.")
        ? stepsCache.get(stepArguments.getEventEntity().getId(), requestId, String.class)
        : requestId;
  }

  /**
   * The credential name goes through the cache lookup before the PAC credential values are loaded
   * by that name.
   */
  private PaymentSensePacCredentialValues getCredentials(final StepArguments<PaymentSensePacProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    final var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(),
        properties.getCredentialName(),
        String.class);
    return credentialsManager.getValues(credentialName, PaymentSensePacCredentialValues.class);
  }

}
