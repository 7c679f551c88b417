/*
 * Listens on a JMS queue or topic for one trigger and turns each received message into a messaging
 * event. run decrypts the trigger's credentials, takes the shared connection from
 * JmsMessagingManager, opens its own session and consumer, and loops until the thread is
 * interrupted. Each body is read as bytes, deserialized as a Java object, handed to EventService
 * and only then acknowledged.
 */
package at.lorrorix.flowy.processing.components.messaging.consumers;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.processing.components.messaging.JmsMessagingManager;
import at.lorrorix.flowy.processing.components.messaging.MessagingConsumer;
import at.lorrorix.flowy.processing.models.MessagingRecord;
import at.lorrorix.flowy.processing.services.EventService;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class JmsTriggerConsumer implements MessagingConsumer {

    private final JmsMessagingManager jmsMessagingManager;
    private final EventService eventService;
    private final CredentialsSecurity credentialsSecurity;

    private static final int READ_TIMEOUT_MILLISECONDS = 20_000;
    /**
     * Allows classes from the java.base module and rejects every other class during
     * deserialization.
     */
    private static final ObjectInputFilter MESSAGE_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("java.base/*;!*");

    @Override
    public void run(final TriggerMessagingCache trigger) {
        final var jmsCredentials = convertCredentials(trigger.getCredentials(), trigger.getEncryptedFields());
        try {
            final var connection = jmsMessagingManager.getConnection(jmsCredentials);
            // Only the session and consumer are closed on exit; the connection stays cached for
            // other triggers with the same URI.
            try (final var session = jmsMessagingManager.createSession(connection);
                 final var messageConsumer = jmsMessagingManager.createMessageConsumer(
                         session,
                         jmsCredentials.getDestinationType(),
                         jmsCredentials.getDestinationName())) {

                // receive returns null after READ_TIMEOUT_MILLISECONDS without a message, so while
                // idle the interrupt flag is checked every 20 seconds.
                while (!Thread.currentThread().isInterrupted()) {
                    readMessage(messageConsumer, trigger);
                }
            }
        } catch (JMSException e) {
            // JMS failures while connecting or opening the session end run with an unchecked
            // exception; per-message errors are handled in readMessage.
            throw new RuntimeException(e);
        }
    }

    private void readMessage(final MessageConsumer messageConsumer, final TriggerMessagingCache trigger) {
        try {
            final var jmsMessage = messageConsumer.receive(READ_TIMEOUT_MILLISECONDS);
            if (Objects.nonNull(jmsMessage)) {
                final byte[] messageBody = jmsMessage.getBody(byte[].class);
                // A null body turns into a NullPointerException here, which the catch below logs,
                // leaving that message unacknowledged.
                final var message = Objects.requireNonNull(deserialize(messageBody));
                log.debug("Received JMS message: " + message);
                eventService.createMessagingEvent(trigger, new MessagingRecord(null, message));
                // Acknowledging last means a failure in any earlier step leaves the message
                // unacknowledged in this client-acknowledge session.
                jmsMessage.acknowledge();
            }
        } catch (final Exception e) {
            // Failures are logged and swallowed so the receive loop in run keeps going.
            log.error("Jms message reading exception", e);
        }
    }

    private static Object deserialize(final byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null) {
            return null;
        }
        try (final var in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(MESSAGE_CLASS_FILTER);
            return in.readObject();
        }
    }

    @Override
    public MessagingServiceType getType() {
        return MessagingServiceType.JMS;
    }

    private JmsCredentialValues convertCredentials(final Map<String, Object> credentials,
                                                   final List<CredentialFieldEncryptionStatus> encryptedFields) {
        return credentialsSecurity.decrypt(credentials, encryptedFields, JmsCredentialValues.class);
    }
}
