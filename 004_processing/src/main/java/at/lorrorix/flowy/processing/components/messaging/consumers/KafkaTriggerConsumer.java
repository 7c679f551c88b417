/*
 * Subscribes a Kafka consumer to the trigger's topic and creates one messaging event per record.
 * run decrypts the credentials, builds a configuration that reads keys and values as strings, and
 * polls until the thread is interrupted; each value is parsed as JSON and passed to EventService
 * with the record key. The consumer is closed when run exits.
 */
package at.lorrorix.flowy.processing.components.messaging.consumers;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.KafkaCredentialValues;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.processing.components.messaging.MessagingConsumer;
import at.lorrorix.flowy.processing.models.MessagingRecord;
import at.lorrorix.flowy.processing.services.EventService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

@Slf4j
@Component
@RequiredArgsConstructor
public final class KafkaTriggerConsumer implements MessagingConsumer {

    /**
     * Used as the consumer group id when the credentials give none.
     */
    private final static String DEFAULT_GROUP_ID = "flowy";
    private static final int POLL_TIMEOUT_SECONDS = 20;
    private final ObjectMapper objectMapper;
    private final EventService eventService;
    private final CredentialsSecurity credentialsSecurity;

    @Override
    public void run(final TriggerMessagingCache trigger) {
        final var credentialValues = convertCredentials(trigger.getCredentials(), trigger.getEncryptedFields());
        final var config = prepareProperties(credentialValues);

        try (final var consumer = new KafkaConsumer<String, String>(config)) {
            consumer.subscribe(List.of(credentialValues.getTopic()));
            while (!Thread.currentThread().isInterrupted()) {
                // poll waits up to POLL_TIMEOUT_SECONDS when no records arrive, so while idle the
                // interrupt check runs at least that often.
                final var records = consumer.poll(Duration.ofSeconds(POLL_TIMEOUT_SECONDS));
                for (final var record : records) {
                    // A value that is not valid JSON throws JsonProcessingException, which leaves
                    // the loop and ends run with a RuntimeException; later records in the batch
                    // are not handled.
                    final var message = objectMapper.readValue(record.value(), Object.class);
                    log.debug("Received KAFKA message: [{}]", record.value());
                    // The record key is forwarded unchanged and may be null for records sent
                    // without a key.
                    eventService.createMessagingEvent(trigger, new MessagingRecord(record.key(), message));
                }
            }
            // Reached only when the loop ends by interrupt; commits the offsets returned by the
            // last poll before the consumer is closed.
            consumer.commitSync();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private Properties prepareProperties(final KafkaCredentialValues kafkaCredentialValues) {
        final var config = new Properties();
        config.put(BOOTSTRAP_SERVERS_CONFIG, kafkaCredentialValues.getBootstrapServers());
        // Only null falls back to DEFAULT_GROUP_ID; an empty string is passed to Kafka as is.
        final var groupId = Objects.nonNull(kafkaCredentialValues.getGroupId())
                ? kafkaCredentialValues.getGroupId()
                : DEFAULT_GROUP_ID;
        config.put(GROUP_ID_CONFIG, groupId);
        // Both key and value arrive as strings; JSON parsing of the value happens per record in
        // run.
        config.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        config.put(VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        return config;
    }

    @Override
    public MessagingServiceType getType() {
        return MessagingServiceType.KAFKA;
    }

    private KafkaCredentialValues convertCredentials(final Map<String, Object> credentials,
                                                     final List<CredentialFieldEncryptionStatus> encryptedFields) {
        return credentialsSecurity.decrypt(credentials, encryptedFields, KafkaCredentialValues.class);
    }
}
