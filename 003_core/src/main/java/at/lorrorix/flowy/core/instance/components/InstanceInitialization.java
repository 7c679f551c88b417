/*
 * Registers or refreshes this instance's row at startup. It looks the row up by the id from
 * InstanceIdManager and creates one if none exists. It then records the type, start time, IP
 * address and timezone and saves the row.
 */
package at.lorrorix.flowy.core.instance.components;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.instance.repositories.InstanceRepository;

import jakarta.annotation.PostConstruct;

import java.net.SocketException;
import java.time.OffsetDateTime;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Slf4j
public class InstanceInitialization {
	private final InstanceRepository instanceRepository;
	private final InstanceIdManager instanceIdManager;
	private final FlowyCoreProperties flowyCoreProperties;
	private final IpAddress ipAddress;

	@PostConstruct
	@Transactional
	public void init() throws SocketException {
		final var instanceEntity = instanceRepository.findByName(instanceIdManager.getInstanceId())
				.orElseGet(InstanceEntity::new);
		instanceEntity.setName(instanceIdManager.getInstanceId());
		instanceEntity.setType(flowyCoreProperties.getInstance().getType());
		instanceEntity.setLastStartTime(OffsetDateTime.now());
		instanceEntity.setIpAddress(ipAddress.lookup());
		// Only a row without an id, such as one just created here, gets a starting heartbeat; an
		// existing row keeps its stored value.
		if (instanceEntity.getId() == null) {
			instanceEntity.setHeartbeat(OffsetDateTime.now());
		}
		instanceEntity.setTimezone(TimeZone.getDefault().getID());
		// Any Hazelcast member stored from an earlier run is cleared on every start.
		instanceEntity.setHazelcastMember(null);
		instanceRepository.save(instanceEntity);
		log.debug("Instance %s initialized".formatted(flowyCoreProperties.getInstance().getType()));
	}
}
