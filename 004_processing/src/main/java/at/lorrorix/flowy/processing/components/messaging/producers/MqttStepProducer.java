/*
 * Publishes one MQTT message to the topic in the step's credentials, using a client that
 * MqttMessagingManager supplies per credential name. The body is rendered by MessagingStepHelper
 * and sent as bytes. QoS and the retained flag come from the step config, or from a default
 * MqttMessagingStepConfig when none is set. @SneakyThrows lets the Paho client's checked
 * exceptions leave publish without being wrapped.
 */
package at.lorrorix.flowy.processing.components.messaging.producers;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.messaging.MqttMessagingStepConfig;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepHelper;
import at.lorrorix.flowy.processing.components.messaging.MessagingStepProducer;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class MqttStepProducer implements MessagingStepProducer {

  private final MessagingStepHelper messagingStepHelper;
  private final MqttMessagingManager mqttMessagingManager;
  private final CredentialsManager credentialsManager;

  @Override
  @SneakyThrows
  public void publish(
    final MessagingStepProperties properties,
    final ScriptEngine scriptEngine,
    final long eventId) {

    final var credentials =
      credentialsManager.getValues(properties.getCredentialName(), MqttCredentialValues.class);
    final var mqttMessage = new MqttMessage();
    final String message = messagingStepHelper.prepareMessage(eventId, properties.getMessage(), scriptEngine);
    // getBytes() encodes with the platform default charset.
    mqttMessage.setPayload(message.getBytes());
    final MqttMessagingStepConfig config = properties.getConfig() == null ? new MqttMessagingStepConfig() : (MqttMessagingStepConfig) properties.getConfig();
    // MQTT allows QoS 0, 1 or 2, and Paho's setQos rejects any other value with
    // IllegalArgumentException.
    mqttMessage.setQos(config.getQos());
    mqttMessage.setRetained(config.isRetained());

    // The client is owned by the manager and stays open after publishing; it is not closed here.
    mqttMessagingManager.
      getClient(properties.getCredentialName(), credentials)
      .publish(credentials.getTopic(), mqttMessage);
  }

  @Override
  public MessagingServiceType getType() {
    return MessagingServiceType.MQTT;
  }
}
