/*
 * Subscribes an MQTT client to the trigger's topic and creates a messaging event for every JSON
 * payload delivered. The client comes from MqttMessagingManager by credential name; messages
 * arrive on the client's callback, while run itself only blocks the calling thread until it is
 * interrupted or the client disconnects.
 */
package at.lorrorix.flowy.processing.components.messaging.consumers;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.processing.components.messaging.MessagingConsumer;
import at.lorrorix.flowy.processing.models.MessagingRecord;
import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;
import at.lorrorix.flowy.processing.services.EventService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class MqttTriggerConsumer implements MessagingConsumer {

    /**
     * Pause in milliseconds between checks of the interrupt flag and the client's connection
     * state.
     */
    private final static int WAIT_THREAD_TIME = 100;
    private final ObjectMapper objectMapper;
    private final EventService eventService;
    private final CredentialsSecurity credentialsSecurity;
    private final MqttMessagingManager mqttMessagingManager;

    /**
     * SneakyThrows lets checked exceptions from getClient or subscribe leave run unchecked.
     */
    @SneakyThrows
    @Override
    public void run(final TriggerMessagingCache trigger) {
        final var credentials = convertCredentials(trigger.getCredentials(), trigger.getEncryptedFields());
        final var client = mqttMessagingManager.getClient(trigger.getCredentialName(), credentials);

        client.subscribe(credentials.getTopic(), (topic, mqttMessage) -> {
            try {
                // Exceptions are caught inside the callback, so one bad payload is logged and does
                // not propagate into the client's delivery code.
                readMessage(mqttMessage.getPayload(), trigger);
            } catch (Exception e) {
                log.error("Failed to handle MQTT message for trigger [{}]", trigger.getName(), e);
            }
        });

        // The interrupt flag is checked before the first sleep, so an already interrupted thread
        // returns at once.
        do {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                Thread.sleep(WAIT_THREAD_TIME);
            } catch (InterruptedException e) {
                log.warn("Thread sleep was interrupted");
                // Restoring the flag lets the check at the top of the next pass return; if the
                // client has disconnected meanwhile, the loop ends first and the error below is
                // logged.
                Thread.currentThread().interrupt();
            }
        } while (client.isConnected());

        // Reached only when isConnected turns false, not on interrupt.
        log.error("Connection for trigger [{}] was closed", trigger.getName());
    }

    /**
     * The payload must be JSON. A parse error propagates into the MQTT callback, which logs it.
     */
    private void readMessage(final byte[] message, final TriggerMessagingCache trigger) throws IOException {
        final var deserialized = objectMapper.readValue(message, Object.class);
        log.debug("Received MQTT message: [{}]", deserialized);
        // No key is passed for MQTT messages.
        eventService.createMessagingEvent(trigger, new MessagingRecord(null, deserialized));
    }

    @Override
    public MessagingServiceType getType() {
        return MessagingServiceType.MQTT;
    }

    private MqttCredentialValues convertCredentials(final Map<String, Object> credentials,
                                                    final List<CredentialFieldEncryptionStatus> encryptedFields) {
        return credentialsSecurity.decrypt(credentials, encryptedFields, MqttCredentialValues.class);
    }
}
