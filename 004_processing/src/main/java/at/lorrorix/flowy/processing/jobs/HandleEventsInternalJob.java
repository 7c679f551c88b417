/*
 * Internal job of type HANDLE_EVENTS that hands each run to the event handler trigger manager.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.event_handler.EventHandlerTriggerManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class HandleEventsInternalJob implements InternalJob {

    private final EventHandlerTriggerManager eventHandlerTriggerManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.HANDLE_EVENTS;
    }

    @Override
    public void execute() {
        // Runs on the thread that invokes execute, so any exception from handle reaches that
        // caller.
        this.eventHandlerTriggerManager.handle();
    }

}
