/*
 * Holds the JMS send settings for a step as a serializable bean, and Lombok equality compares all
 * three fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.messaging;

import at.lorrorix.flowy.core.enums.JmsDeliveryMode;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class JmsMessagingStepConfig implements Serializable {
    private JmsDeliveryMode deliveryMode = JmsDeliveryMode.PERSISTENT;
    private int priority = 4;
    /**
     * Under the JMS standard, a time-to-live of zero means the message never expires.
     */
    private long timeToLive = 0;
}
