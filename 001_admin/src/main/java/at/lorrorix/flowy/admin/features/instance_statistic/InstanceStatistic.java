/*
 * One raw sample: when it was taken, the available memory and the CPU load.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

import java.time.OffsetDateTime;

public record InstanceStatistic(
        OffsetDateTime createdOn,
        long availableMemory,
        short cpuLoad
) {
}
