/*
 * Runs each active messaging trigger on its own thread, keyed by trigger id, where the consumer
 * chosen by the trigger's service consumes messages for that trigger. start replaces a running
 * thread by interrupting it, stop interrupts and forgets it, and syncCache starts active triggers
 * that have no recorded thread.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.components.messaging.MessagingConsumerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MessagingTriggerManager {

    private final MessagingConsumerFactory messagingConsumerFactory;

    /**
     * Holds the last started thread per trigger id; stop removes the entry and start replaces it.
     */
    private final Map<Long, Thread> triggerCronThreads = new ConcurrentHashMap<>();


    @SuppressWarnings("checkstyle:RedundantModifier")
    public void start(@NonNull final TriggerMessagingCache trigger) {
        final Thread existing = triggerCronThreads.get(trigger.getId());
        if (existing != null) {
            // A live thread is interrupted and removed before a new one starts; a finished thread,
            // e.g. one whose consumer returned, is simply replaced below.
            if (existing.isAlive()) {
                stop(trigger.getId());
            } else {
                log.warn("Messaging trigger [{}] thread was finished. Creating new...", trigger.getName());
            }
        }

        // Without credentials no thread is started; a live thread was already stopped above, so
        // the trigger is then left without a running consumer.
        if (trigger.getCredentials() == null) {
            log.warn("Missed credentials for trigger [{}]", trigger.getName());
            return;
        }

        Thread thread = new Thread(() -> {
            log.info("Messaging trigger [{}] thread started", trigger.getName());
            messagingConsumerFactory.get(trigger.getService()).run(trigger);
        });
        thread.start();
        // The entry is recorded after the thread starts, so syncCache skips this id from now on.
        triggerCronThreads.put(trigger.getId(), thread);
    }

    @SuppressWarnings("checkstyle:RedundantModifier")
    public void syncCache(@NonNull final List<TriggerMessagingCache> triggerCaches) {
        triggerCaches.stream()
                .filter(mt -> !triggerCronThreads.containsKey(mt.getId()))
                .filter(mt -> mt.getStatus().equals(ActiveStatus.ACTIVE))
                .forEach(this::start);
    }

    public void stop(@NonNull final long triggerId) {
        Thread thread = triggerCronThreads.remove(triggerId);
        if (thread != null) {
            // Stopping only interrupts; the thread ends only if the consumer reacts to the
            // interrupt.
            thread.interrupt();
            log.info("Messaging trigger [{}] thread stopped", triggerId);
        }
    }

}
