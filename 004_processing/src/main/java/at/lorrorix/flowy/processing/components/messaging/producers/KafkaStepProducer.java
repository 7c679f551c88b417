/*
 * Publishes one record to the Kafka topic named in the step's credentials and waits until the send
 * completes. publish resolves the credentials, evaluates the config's message-key script if there
 * is one, and renders the message body. It then configures string serializers for key and value
 * and creates a producer used for this single send only. Interruption and send failures both
 * surface as IllegalStateException.
 */
package at.lorrorix.flowy.processing.components.messaging.producers;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.KafkaCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.messaging.KafkaMessagingStepConfig;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepHelper;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducer;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class KafkaStepProducer implements MessagingStepProducer {

  private final MessagingStepHelper messagingStepHelper;
  private final CredentialsManager credentialsManager;

  @Override
  public void publish(
    final MessagingStepProperties properties,
    final ScriptEngine scriptEngine,
    final long eventId) {

    final KafkaCredentialValues credentials =
      credentialsManager.getValues(properties.getCredentialName(), KafkaCredentialValues.class);
    final String messageKeyScript = properties.getConfig() == null ? null : ((KafkaMessagingStepConfig) properties.getConfig()).getMessageKey();
    // The key script runs through MessagingStepHelper.executeScript and its result is cast to
    // String, so a non-string result throws ClassCastException. A null key leaves the partition
    // choice to the client's default partitioner.
    final var messageKey = messageKeyScript == null ? null : (String) messagingStepHelper.executeScript(eventId, messageKeyScript, scriptEngine);
    final String message = messagingStepHelper.prepareMessage(eventId, properties.getMessage(), scriptEngine);
    final var connectionProperties = new Properties();
    connectionProperties.put("bootstrap.servers", credentials.getBootstrapServers());
    connectionProperties.put("key.serializer", StringSerializer.class.getName());
    connectionProperties.put("value.serializer", StringSerializer.class.getName());

    // A new KafkaProducer is built and closed on every publish, so no connection is kept between
    // steps. Closing it also flushes any pending sends.
    try (
        final var producer = new KafkaProducer<>(connectionProperties);
    ) {
      // get() blocks until the broker answers, which turns the asynchronous send into a
      // synchronous one so that failures reach the caller.
      producer.send(new ProducerRecord<>(credentials.getTopic(), messageKey, message)).get();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag that the blocking wait cleared, so callers further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Kafka publish interrupted", e);
    } catch (final ExecutionException e) {
      // Attaches the underlying Kafka error instead of the ExecutionException wrapper.
      throw new IllegalStateException("Kafka publish failed", e.getCause());
    }
  }

  @Override
  public MessagingServiceType getType() {
    return MessagingServiceType.KAFKA;
  }
}
