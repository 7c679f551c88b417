/*
 * Read-only repository for instance statistic samples: one query rolls samples up into pageable
 * per-instance summary rows, the other returns the raw samples of a single instance.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

import at.lorrorix.flowy.core.instance_statistic.InstanceStatisticEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

public interface InstanceAdminStatisticRepository extends BaseRepository<InstanceStatisticEntity> {
    /**
     * Only instances with at least one sample newer than the cutoff are listed, but their
     * aggregates cover every stored sample, not just recent ones. The left join keeps samples
     * whose instanceId matches no InstanceEntity name, which gives null id, type and totalMemory.
     * Averages are rounded to whole numbers before the cast to long.
     */
    @Query("""
            select new at.lorrorix.flowy.admin.features.instance_statistic.AggregatedInstanceStatistic(
                i.id,
                ist.instanceId,
                i.type,
                cast(min(ist.cpuLoad) as long),
                cast(max(ist.cpuLoad) as long),
                cast(round(avg(ist.cpuLoad), 0) as long),
                i.totalMemory,
                min(ist.availableMemory),
                max(ist.availableMemory),
                cast(round(avg(ist.availableMemory), 0) as long)
            )
            from InstanceStatisticEntity ist
                    left join InstanceEntity i on ist.instanceId = i.name
            where ist.instanceId in (select instanceId from InstanceStatisticEntity where createdOn > ?1)
            group by ist.instanceId, i.type, i.id
            """)
    Page<AggregatedInstanceStatistic> list(OffsetDateTime createdOn, Pageable pageable);

    /**
     * Returns every sample of the instance, with no ordering or paging.
     */
    @Query("""
            select new at.lorrorix.flowy.admin.features.instance_statistic.InstanceStatistic(
                i.createdOn,
                i.availableMemory,
                i.cpuLoad
            )
            from InstanceStatisticEntity i
            where i.instanceId = ?1
            """)
    List<InstanceStatistic> listByInstanceId(String instanceId);
}
