/*
 * Caches cron triggers in the Hazelcast map "trigger-cron-cache" keyed by id, and uses the same
 * map's per-key locks to coordinate work on one trigger. init loads the active triggers for this
 * instance's id that are not cached yet. get and update load a single trigger by id on a miss,
 * without the instance filter. tryLock and unlock must be paired around work on one id.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.TriggerCronRepository;

import com.hazelcast.core.HazelcastInstance;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerCronCacheCoreService {
    private final TriggerCronRepository triggerCronRepository;
    private final HazelcastInstance hazelcastInstance;
    private final InstanceIdManager instanceIdManager;

    public void init() {
        final var cache = hazelcastInstance.<Long, TriggerCronCache>getMap("trigger-cron-cache");
        final var triggerCrons = triggerCronRepository.findActiveByInstanceIdAndNotInId(
                instanceIdManager.getInstanceId(),
                cache.keySet()
        );
        triggerCrons.forEach(triggerCron -> cache.put(triggerCron.getId(), new TriggerCronCache(triggerCron)));
    }

    @NonNull
    public Optional<TriggerCronCache> get(final long id) {
        final var cache = hazelcastInstance.<Long, TriggerCronCache>getMap("trigger-cron-cache");

        // A miss loads the trigger by id whatever its instance or status, then caches it; an
        // unknown id returns empty and stores nothing.
        var triggerCronCache = cache.get(id);
        if (triggerCronCache == null) {
            final var triggerCronOptional = triggerCronRepository.findById(id);
            if (triggerCronOptional.isEmpty()) {
                return Optional.empty();
            }

            triggerCronCache = new TriggerCronCache(triggerCronOptional.get());
            cache.put(triggerCronCache.getId(), triggerCronCache);
        }

        return Optional.of(triggerCronCache);
    }

    public boolean tryLock(final long id) {
        // Hazelcast's IMap.tryLock returns false at once when another owner holds the key lock;
        // the key need not be present in the map.
        return hazelcastInstance.<Long, TriggerCronCache>getMap("trigger-cron-cache").tryLock(id);
    }

    public void unlock(final long id) {
        // The lock belongs to the thread that took it, so unlock must be called from that same
        // thread after a successful tryLock.
        hazelcastInstance.<Long, TriggerCronCache>getMap("trigger-cron-cache").unlock(id);
    }

    public void update(final long id) {
        // Only a missing entry is loaded; an entry already cached is left as it is, so changes to
        // an existing trigger are not picked up here.
        final var cache = hazelcastInstance.<Long, TriggerCronCache>getMap("trigger-cron-cache");
        if (!cache.containsKey(id)) {
            final var triggerCronOptional = triggerCronRepository.findById(id);
            triggerCronOptional.ifPresent(triggerCronEntity -> cache.put(id, new TriggerCronCache(triggerCronEntity)));
        }
    }
}
