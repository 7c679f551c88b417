/*
 * Polls for work and runs each claimed event on the process thread pool. fetchEvents asks for as
 * many events as the pool has free threads and submits one task per event. Each task prepares the
 * event and executes it only if preparation returns it. While it runs, a task on the system
 * scheduler refreshes its heartbeat at the configured interval, and that task is cancelled in a
 * finally block however execution ends.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.projections.EventIdProcessIdProj;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class EventScheduler {

    private final ProcessingGlobalSettingManager globalSettingManager;
    private final ThreadPoolTaskExecutor processExecutor;
    private final ThreadPoolTaskScheduler systemScheduler;
    private final EventPerformer eventPerformer;
    private final EventProcessingRepository eventProcessingRepository;

    public void fetchEvents() {
        // Free capacity is the maximum pool size minus threads now active; for example 10 - 7 asks
        // for up to 3 events, and 0 or less fetches nothing.
        var count = processExecutor.getMaxPoolSize() - processExecutor.getActiveCount();
        if (count > 0) {
            var events = eventPerformer.fetchEventsAndLock(count);
            events.forEach(ep -> processExecutor.submit(() -> submit(ep)));
        }
    }

    private void submit(final EventIdProcessIdProj eventProcess) {
        var eventOptional = eventPerformer.prepare(eventProcess.getEventId(), eventProcess.getProcessId());
        // An empty result means prepare rejected the event and already recorded any status change,
        // so there is nothing to run.
        if (eventOptional.isEmpty()) {
            return;
        }
        var eventEntity = eventOptional.get();

        log.info("SEND EVENT to execution: event [{}], process [{}]", eventProcess.getEventId(), eventProcess.getProcessId());

        // Heartbeats start only after prepare succeeded, so they are written only for events now
        // IN_PROGRESS; the fixed delay counts from the end of one update to the start of the next.
        var heartbeatFuture = systemScheduler.scheduleWithFixedDelay(() -> {
            log.debug("Update event heartbeat, id [{}]", eventProcess.getEventId());
            eventProcessingRepository.updateHeartbeat(eventProcess.getEventId());
        }, Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getHeartbeatInMSec()));
        try {
            eventPerformer.execute(eventEntity);
        } finally {
            // cancel(true) stops further heartbeats and may interrupt an update that is running.
            heartbeatFuture.cancel(true);
            log.info("Heartbeat for event id [{}]: done = [{}], cancelled = [{}]", eventProcess.getEventId(), heartbeatFuture.isDone(), heartbeatFuture.isCancelled());
        }
    }
}
