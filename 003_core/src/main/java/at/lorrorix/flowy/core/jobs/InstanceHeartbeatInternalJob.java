/*
 * On each run, loads the current instance's row by instance id and overwrites its heartbeat time,
 * type, IP address, thread statistics, total memory and default time zone. No save is called,
 * because the loaded entity is managed and its changes are flushed when the transaction around
 * execute commits. The row must already exist, or the run fails before any field is touched.
 */
package at.lorrorix.flowy.core.jobs;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.instance.InstanceThreadStats;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.instance.components.IpAddress;
import at.lorrorix.flowy.core.instance.repositories.InstanceRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.Transactional;

import java.net.SocketException;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import oshi.SystemInfo;

@Component
@RequiredArgsConstructor
public class InstanceHeartbeatInternalJob implements InternalJob {

    private final InstanceIdManager instanceIdManager;
    private final InstanceRepository instanceRepository;
    private final SystemInfo systemInfo;
    private final ObjectMapper objectMapper;
    private final InstanceThreadStats instanceThreadStats;
    private final FlowyCoreProperties flowyCoreProperties;
    private final IpAddress ipAddress;

    @Override
    public InternalJobType getType() {
        return InternalJobType.INSTANCE_HEARTBEAT;
    }

    @Override
    @Transactional
    public void execute() throws SocketException {
        // Throws if no row has this instance id. The message names the configured instance type,
        // not the id that was searched for.
        final var instanceEntity = instanceRepository.findByName(instanceIdManager.getInstanceId())
                .orElseThrow(() -> new IllegalStateException("Instance %s was not initialized"
                        .formatted(flowyCoreProperties.getInstance().getType())));
        instanceEntity.setName(instanceIdManager.getInstanceId());
        instanceEntity.setHeartbeat(OffsetDateTime.now());
        instanceEntity.setType(flowyCoreProperties.getInstance().getType());
        // The lookup can throw SocketException, which leaves execute before the thread statistics,
        // memory and time zone are set.
        instanceEntity.setIpAddress(ipAddress.lookup());
        // Jackson converts the statistics object into a String-keyed map, the shape the entity's
        // setter accepts.
        instanceEntity.setThreadsStats(objectMapper.convertValue(instanceThreadStats.getStats(),
                new TypeReference<Map<String, Object>>() {}));
        // Total physical memory in bytes, as reported by OSHI.
        instanceEntity.setTotalMemory(systemInfo.getHardware().getMemory().getTotal());
        // The JVM's default zone ID, for example "UTC".
        instanceEntity.setTimezone(TimeZone.getDefault().getID());
    }
}
