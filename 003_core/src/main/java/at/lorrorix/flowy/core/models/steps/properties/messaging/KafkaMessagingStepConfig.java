/*
 * Carries the message key for a Kafka messaging step; Bean Validation rejects a null, empty or
 * whitespace-only key.
 */
package at.lorrorix.flowy.core.models.steps.properties.messaging;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class KafkaMessagingStepConfig implements Serializable {
    @NotBlank
    private String messageKey;
}
