/*
 * Publishes one text message to a JMS queue or topic for a messaging step. publish looks up JMS
 * credentials by the step's credential name and renders the message body through
 * MessagingStepHelper with the step's script engine. It then opens a session and a producer on the
 * connection JmsMessagingManager returns for those credentials, and sends with the config's
 * delivery mode, priority and time to live. getType lets callers select this producer for the JMS
 * service type.
 */
package at.lorrorix.flowy.processing.components.messaging.producers;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.messaging.JmsMessagingStepConfig;
import at.lorrorix.flowy.processing.components.messaging.JmsMessagingManager;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepHelper;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducer;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JmsStepProducer implements MessagingStepProducer {

  private final MessagingStepHelper messagingStepHelper;
  private final JmsMessagingManager jmsMessagingManager;
  private final CredentialsManager credentialsManager;

  @Override
  public void publish(
    final MessagingStepProperties properties,
    final ScriptEngine scriptEngine,
    final long eventId) {

    final JmsCredentialValues credentials =
      credentialsManager.getValues(properties.getCredentialName(), JmsCredentialValues.class);
    // A missing config becomes a fresh JmsMessagingStepConfig, so the send uses that class's
    // default delivery mode, priority and time to live. A config of any other class fails this
    // cast with ClassCastException.
    final JmsMessagingStepConfig config = properties.getConfig() == null ? new JmsMessagingStepConfig() : (JmsMessagingStepConfig) properties.getConfig();
    final String message = messagingStepHelper.prepareMessage(eventId, properties.getMessage(), scriptEngine);

    // Producer and session close in reverse order, whether send succeeds or throws; the connection
    // is shared per URI and stays open in JmsMessagingManager.
    try (
        final Session session = jmsMessagingManager.createSession(jmsMessagingManager.getConnection(credentials));
        final MessageProducer messageProducer = jmsMessagingManager.createMessageProducer(session, credentials.getDestinationType(), credentials.getDestinationName());
    ) {
      final TextMessage requestMessage = session.createTextMessage();
      requestMessage.setText(message);

      messageProducer.send(requestMessage,
        config.getDeliveryMode().getValue(),
        config.getPriority(),
        config.getTimeToLive());

    } catch (final JMSException e) {
      // JMSException is checked, so it is rethrown unchecked to fit the publish signature. The
      // try-with-resources has already closed the producer and the session before this runs.
      throw new RuntimeException(e);
    }
  }

  @Override
  public MessagingServiceType getType() {
    return MessagingServiceType.JMS;
  }
}
