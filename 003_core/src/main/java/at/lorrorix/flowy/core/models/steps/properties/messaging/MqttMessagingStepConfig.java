/*
 * Holds MQTT publish settings, and validation limits QoS to the range 0 to 2.
 */
package at.lorrorix.flowy.core.models.steps.properties.messaging;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class MqttMessagingStepConfig implements Serializable {
    @Min(0)
    @Max(2)
    private int qos;
    /**
     * For a boolean field named this way, Lombok generates isRetained() and setRetained().
     */
    private boolean isRetained;
}
