/*
 * Fills the Hazelcast map "trigger-messaging-cache" with the active messaging triggers for this
 * instance's id that are not cached yet. Each trigger is stored together with the process
 * credential found under its credential name, so a cache entry carries both.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.repositories.TriggerMessagingRepository;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerMessagingCacheCoreService {
    private final TriggerMessagingRepository triggerMessagingRepository;
    private final ProcessCredentialRepository processCredentialRepository;
    private final InstanceIdManager instanceIdManager;
    private final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<Long, TriggerMessagingCache>getMap("trigger-messaging-cache");
        final var triggerMessagings = triggerMessagingRepository.findActiveByInstanceIdAndNotInId(
                instanceIdManager.getInstanceId(),
                cache.keySet()
        );

        triggerMessagings.forEach(triggerMessaging -> {
            // One credential query runs per trigger; a name with no match yields null, which is
            // passed on to the TriggerMessagingCache constructor rather than skipping the trigger.
            final ProcessCredentialEntity credential = processCredentialRepository.findByName(triggerMessaging.getCredentialName())
                    .orElse(null);
            cache.put(triggerMessaging.getId(), new TriggerMessagingCache(triggerMessaging, credential));
        });
    }
}
