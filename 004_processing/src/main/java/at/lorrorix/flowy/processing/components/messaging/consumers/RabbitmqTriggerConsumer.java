/*
 * Consumes a RabbitMQ queue for one trigger and creates a messaging event for each JSON message
 * delivered. run decrypts the credentials, opens a dedicated connection and channel through
 * RabbitmqMessagingManager, registers a DefaultConsumer whose callback parses and forwards bodies,
 * then waits on the calling thread until it is interrupted or the connection closes. Channel and
 * connection are closed when run leaves the try blocks.
 */
package at.lorrorix.flowy.processing.components.messaging.consumers;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.components.RabbitmqMessagingManager;
import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.processing.components.messaging.MessagingConsumer;
import at.lorrorix.flowy.processing.models.MessagingRecord;
import at.lorrorix.flowy.processing.services.EventService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class RabbitmqTriggerConsumer implements MessagingConsumer {

    /**
     * Milliseconds between checks of the interrupt flag and whether the connection is still open.
     */
    private final static int WAIT_THREAD_TIME = 100;
    private final ObjectMapper objectMapper;
    private final RabbitmqMessagingManager rabbitmqMessagingManager;
    private final EventService eventService;
    private final CredentialsSecurity credentialsSecurity;

    @Override
    public void run(final TriggerMessagingCache trigger) {
        final var rabbitmqCredentials = convertCredentials(trigger.getCredentials(), trigger.getEncryptedFields());
        // Each run opens its own connection, closed by try-with-resources on every exit path,
        // including the interrupt return.
        try (final var connection = rabbitmqMessagingManager.createConnection(rabbitmqCredentials)) {
            try (final var channel = connection.createChannel()) {
                // handleDelivery runs on the RabbitMQ client's consumer dispatch threads, not on
                // the thread inside run.
                final var consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(final String consumerTag,
                                               final Envelope envelope,
                                               final AMQP.BasicProperties properties,
                                               final byte[] body) {
                        try {
                            readMessage(body, trigger);
                        } catch (Exception e) {
                            // Catching here keeps a failing message from reaching the channel's
                            // dispatch; the error is only logged.
                            log.error("Failed to handle RABBITMQ message for trigger [{}]", trigger.getName(), e);
                        }
                    }
                };
                // The credentials' routing key is used as the queue name; autoAck true means the
                // broker treats each message as acknowledged once delivered, whether or not
                // readMessage succeeds.
                channel.basicConsume(rabbitmqCredentials.getRoutingKey(), true, consumer);
                do {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        Thread.sleep(WAIT_THREAD_TIME);
                    } catch (InterruptedException e) {
                        log.warn("Thread sleep was interrupted");
                        // Re-setting the flag makes the next pass return, closing channel and
                        // connection on the way out.
                        Thread.currentThread().interrupt();
                    }
                } while (connection.isOpen());

                // Logged only when the connection closed on its own, not after an interrupt.
                log.error("Connection for trigger [{}] was closed", trigger.getName());
            }
        } catch (IOException | TimeoutException | KeyManagementException | NoSuchAlgorithmException |
                 UnrecoverableKeyException | CertificateException | KeyStoreException e) {
            // Failures opening the connection or channel, key store and certificate errors among
            // them, end run with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * The payload must be JSON. A parse error is rethrown unchecked to handleDelivery, which logs it.
     */
    @SneakyThrows
    private void readMessage(final byte[] message, final TriggerMessagingCache trigger) {
        final var deserialized = objectMapper.readValue(message, Object.class);
        log.debug("Received RABBITMQ message: [{}]", deserialized);
        // Messages are forwarded with a null key.
        eventService.createMessagingEvent(trigger, new MessagingRecord(null, deserialized));
    }

    @Override
    public MessagingServiceType getType() {
        return MessagingServiceType.RABBITMQ;
    }

    private RabbitmqCredentialValues convertCredentials(final Map<String, Object> credentials,
                                                        final List<CredentialFieldEncryptionStatus> encryptedFields) {
        return credentialsSecurity.decrypt(credentials, encryptedFields, RabbitmqCredentialValues.class);
    }
}
