/*
 * Fills the cluster-wide "trigger-rest-cache" map with the active TriggerRest records of this
 * instance's id, stored as TriggerRestCache under each id.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TriggerRestCacheCoreService {

	private final TriggerRestRepository triggerRestRepository;
	private final InstanceIdManager instanceIdManager;
	private final HazelcastInstance hazelcastInstance;

	public void init() {
		final IMap<Object, Object> cache = hazelcastInstance.getMap("trigger-rest-cache");
		// Ids already in the map are passed as an exclusion, so existing entries are kept as they
		// are and only the missing ones are loaded and put.
		triggerRestRepository.findActiveByInstanceIdAndNotInId(instanceIdManager.getInstanceId(), cache.keySet())
				.forEach(triggerRest -> cache.put(triggerRest.getId(), new TriggerRestCache(triggerRest)));
	}
}
