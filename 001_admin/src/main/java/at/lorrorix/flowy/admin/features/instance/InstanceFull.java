/*
 * Detailed instance view: the base Instance fields plus runtime data read from the entity (thread
 * stats, last start, memory, cluster member) and a statistic list supplied by the caller.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.admin.features.instance_statistic.InstanceStatistic;
import at.lorrorix.flowy.core.instance.entities.InstanceEntity;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
final class InstanceFull extends Instance {
    /**
     * Declared as Object, so any value the entity returns is accepted unchanged.
     */
    private final Object threadsStats;
    private final OffsetDateTime lastStartTime;
    private final Long totalMemory;
    private final String ipAddress;
    private final String hazelcastMember;
    private final List<InstanceStatistic> statistic;

    /**
     * Both arguments are marked non-null; the statistic list reference is stored as given.
     */
    InstanceFull(
            @NonNull final InstanceEntity instanceEntity,
            @NonNull final List<InstanceStatistic> statistic) {
        super(instanceEntity);
        threadsStats = instanceEntity.getThreadsStats();
        lastStartTime = instanceEntity.getLastStartTime();
        totalMemory = instanceEntity.getTotalMemory();
        ipAddress = instanceEntity.getIpAddress();
        hazelcastMember = instanceEntity.getHazelcastMember();
        this.statistic = statistic;
    }
}
