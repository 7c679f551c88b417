/*
 * Maps each JMS delivery mode to its int code, matching the JMS DeliveryMode constants.
 */
package at.lorrorix.flowy.core.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum JmsDeliveryMode {

    NON_PERSISTENT(1),
    PERSISTENT(2);

    private final int value;
}
