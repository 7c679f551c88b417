package at.lorrorix.flowy.admin.features.instance_statistic;

import java.util.Date;

public record InstanceStatistic(
        Date createdOn,
        long availableMemory,
        short cpuLoad
) {
}
