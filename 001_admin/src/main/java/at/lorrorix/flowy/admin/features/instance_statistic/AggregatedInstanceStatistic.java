/*
 * Holds one row of aggregated CPU and available-memory figures for one instance, built by the
 * repository's JPQL constructor expression and returned in the service's page response. The
 * constructor folds the flat aggregate columns into nested CPU and memory records.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

import at.lorrorix.flowy.core.instance.enums.InstanceType;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
class AggregatedInstanceStatistic {
    private final Long id;
    private final String instanceId;
    private final InstanceType type;
    private final CpuMetricInstanceStatistic cpu;
    private final MemoryMetricInstanceStatistic memory;

    /**
     * Argument order must match the repository's select list; id and totalMemory are boxed because
     * the left join can leave them null.
     */
    public AggregatedInstanceStatistic(
            final Long id,
            @NonNull final String instanceId,
            @NonNull final InstanceType type,
            final long cpuMin,
            final long cpuMax,
            final long cpuAverage,
            final Long totalMemory,
            final long memoryMin,
            final long memoryMax,
            final long memoryAverage
    ) {
        this.id = id;
        this.instanceId = instanceId;
        this.type = type;
        this.cpu = new CpuMetricInstanceStatistic(cpuMin, cpuMax, cpuAverage);
        this.memory = new MemoryMetricInstanceStatistic(totalMemory, memoryMin, memoryMax, memoryAverage);
    }
}
