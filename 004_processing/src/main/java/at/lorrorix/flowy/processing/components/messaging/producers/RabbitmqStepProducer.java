/*
 * Publishes one message to RabbitMQ through the default exchange, routed by the routing key in the
 * credentials. Each call opens a connection and a channel from RabbitmqMessagingManager and closes
 * both when done. The step config's time to live, delivery mode and priority are mapped onto AMQP
 * basic properties. The config is read as a JmsMessagingStepConfig, the same class the JMS
 * producer uses. Checked exceptions escape unwrapped through @SneakyThrows.
 */
package at.lorrorix.flowy.processing.components.messaging.producers;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.components.RabbitmqMessagingManager;
import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.messaging.JmsMessagingStepConfig;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepHelper;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducer;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class RabbitmqStepProducer implements MessagingStepProducer {

  private final MessagingStepHelper messagingStepHelper;
  private final RabbitmqMessagingManager rabbitmqMessagingManager;
  private final CredentialsManager credentialsManager;

  @Override
  @SneakyThrows
  public void publish(
    final MessagingStepProperties properties,
    final ScriptEngine scriptEngine,
    final long eventId) {

    final var credentials =
      credentialsManager.getValues(properties.getCredentialName(), RabbitmqCredentialValues.class);
    // A null config falls back to the defaults of a new JmsMessagingStepConfig. A config of
    // another class throws ClassCastException here.
    final JmsMessagingStepConfig config = Objects.isNull(properties.getConfig()) ? new JmsMessagingStepConfig() : (JmsMessagingStepConfig) properties.getConfig();
    final String message = messagingStepHelper.prepareMessage(eventId, properties.getMessage(), scriptEngine);

    // The connection and the channel are created for each publish and closed in reverse order on
    // exit, even when basicPublish throws.
    try (
        final var connection = rabbitmqMessagingManager.createConnection(credentials);
        final Channel channel = connection.createChannel();
    ) {
      // The AMQP expiration header is a string, so a time to live of 60000 is sent as "60000". A
      // time to live of 0 means no expiry (as in JMS), so no header is sent: "0" would drop every
      // message that no consumer takes at once.
      final AMQP.BasicProperties amqpProperties = new AMQP.BasicProperties.Builder()
        .expiration(config.getTimeToLive() > 0 ? Long.toString(config.getTimeToLive()) : null)
        .deliveryMode(config.getDeliveryMode().getValue())
        .priority(config.getPriority())
        .build();
      // The empty exchange name selects AMQP's default exchange, which delivers to the queue whose
      // name equals the routing key. The publish is not mandatory, so a message with no matching
      // queue is dropped silently. The body is encoded with the platform default charset.
      channel.basicPublish("", credentials.getRoutingKey(), amqpProperties, message.getBytes());
    }
  }

  @Override
  public MessagingServiceType getType() {
    return MessagingServiceType.RABBITMQ;
  }
}
