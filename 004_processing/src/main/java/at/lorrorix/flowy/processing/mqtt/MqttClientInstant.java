package at.lorrorix.flowy.processing.mqtt;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.eclipse.paho.client.mqttv3.MqttClient;

@Getter
@Setter
@RequiredArgsConstructor
class MqttClientInstant {
    /**
     * Refreshed on every lookup; sync closes clients idle past the TTL.
     */
    private Instant lastActive;

    private final MqttClient mqttClient;

    /**
     * A client made after its credential's last change is not stale for sync.
     */
    private final Instant createdOn = Instant.now();
}
