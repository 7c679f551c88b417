/*
 * Reports a trigger that has no process set, naming both the event type and the trigger.
 */
package at.lorrorix.flowy.core.exceptions;

import at.lorrorix.flowy.core.enums.EventType;

public class TriggerProcessMissingException extends RuntimeException {

    /**
     * The event type fills the first placeholder and the trigger name fills the second, the
     * reverse of the parameter order.
     */
    public TriggerProcessMissingException(final String triggerName, final EventType eventType) {
        super ("Can't create %s event because process for trigger %s is not set.".formatted(
                eventType,
                triggerName
        ));
    }

}
