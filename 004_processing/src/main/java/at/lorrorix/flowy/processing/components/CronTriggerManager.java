package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.services.EventCoreService;
import at.lorrorix.flowy.processing.models.TriggerCronFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Keeps one scheduled future per cron trigger ID on the system scheduler. Each run creates a cron
 * event for that trigger.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class CronTriggerManager {

    private final ThreadPoolTaskScheduler systemScheduler;
    private final EventCoreService eventCoreService;
    private final Map<Long, TriggerCronFuture> triggerCronFutures = new ConcurrentHashMap<>();

    /**
     * Enable a cron trigger.
     * <p>
     * If cache is updated and cron trigger condition has changed, cancel the current future and schedule a new one with the new condition.
     * <p>
     * If the @param triggerCron is not already scheduled, then add it to the list of scheduled cron triggers.
     *
     * @param triggerCron {@link TriggerCronCache}, not null
     */
    public synchronized void enable(@NonNull final TriggerCronCache triggerCron) {

        if (triggerCronFutures.containsKey(triggerCron.getId())) {
            TriggerCronFuture triggerCronFuture = triggerCronFutures.get(triggerCron.getId());
            // Only a change of the cron expression reschedules. Other changed fields leave the
            // running schedule alone.
            if (!triggerCronFuture.getTriggerCron().getTriggerCondition().equals(triggerCron.getTriggerCondition())) {
                Future<?> future = schedule(triggerCron);
                // cancel(false) lets a run already in progress finish and stops only later runs.
                triggerCronFuture.getFuture().cancel(false);
                triggerCronFuture.setFuture(future);
                triggerCronFuture.setTriggerCron(triggerCron);
                log.info("CRON TRIGGER [{}] was updated", triggerCron.getName());
            }
        } else {
            // An invalid cron expression makes CronTrigger throw here, before anything is stored.
            Future<?> future = schedule(triggerCron);
            TriggerCronFuture triggerCronFuture = new TriggerCronFuture(triggerCron, future);
            triggerCronFutures.put(triggerCron.getId(), triggerCronFuture);
            log.info("CRON TRIGGER [{}] was added", triggerCron.getName());
        }
    }

    /**
     * Disable a cron trigger by cancelling future and remove it from the list of scheduled cron triggers.
     *
     * @param triggerCronId {@link Long}, not null
     */
    public synchronized void disable(@NonNull final long triggerCronId) {
        if (!triggerCronFutures.containsKey(triggerCronId)) {
            return;
        }

        // remove may still return null if another thread removed the entry after the check above.
        TriggerCronFuture triggerCronFuture = triggerCronFutures.remove(triggerCronId);
        if (triggerCronFuture != null) {
            triggerCronFuture.getFuture().cancel(false);
            log.info("CRON TRIGGER [{}] was disabled", triggerCronFuture.getTriggerCron().getName());
        }
    }

    /**
     * Sync from the list of cron triggers and enable all active cron triggers which are not scheduled yet.
     *
     * @param triggerCronCaches {@link List} of {@link TriggerCronCache}, not null
     */
    public void syncCache(@NonNull final List<TriggerCronCache> triggerCronCaches) {
        // This only adds triggers. Already-scheduled ones are neither rescheduled nor disabled
        // here, even if they are inactive or missing from the list.
        triggerCronCaches.stream()
                .filter(tc -> !triggerCronFutures.containsKey(tc.getId()))
                .filter(tc -> tc.getStatus().equals(ActiveStatus.ACTIVE))
                .forEach(this::enable);
    }

    private Future<?> schedule(final TriggerCronCache triggerCron) {
        return systemScheduler.schedule(
                () -> eventCoreService.createCronEvent(triggerCron.getId()),
                new CronTrigger(triggerCron.getTriggerCondition())
        );
    }

}
