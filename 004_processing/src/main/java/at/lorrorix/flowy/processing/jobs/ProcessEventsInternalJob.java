/*
 * Internal job of type PROCESS_EVENTS that starts event fetching through the event scheduler on
 * each run.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.components.EventScheduler;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessEventsInternalJob implements InternalJob {

    private final EventScheduler eventScheduler;

    @Override
    public InternalJobType getType() {
        return InternalJobType.PROCESS_EVENTS;
    }

    @Override
    public void execute() {
        // Runs on the caller's thread, so any exception from fetchEvents reaches the job runner.
        eventScheduler.fetchEvents();
    }

}
