/*
 * Each run records one system sample for the current instance and then prunes old samples, both
 * inside one transaction. A sample holds the available memory and the system-wide CPU load as a
 * whole-number percentage. Cleanup first deletes this instance's rows older than the configured
 * retention period, then deletes every instance's rows older than 24 hours. The second step bounds
 * the table even for rows that the per-instance step would keep.
 */
package at.lorrorix.flowy.core.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.instance_statistic.InstanceStatisticEntity;
import at.lorrorix.flowy.core.instance_statistic.InstanceStatisticRepository;

import jakarta.transaction.Transactional;

import java.net.SocketException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import oshi.SystemInfo;

@Component
@RequiredArgsConstructor
public class InstanceSystemStatisticInternalJob implements InternalJob {

    private final InstanceIdManager instanceIdManager;
    private final InstanceStatisticRepository instanceStatisticRepository;
    private final InstanceGlobalSettingAccessor instanceGlobalSettingAccessor;
    private final SystemInfo systemInfo;

    @Override
    public InternalJobType getType() {
        return InternalJobType.INSTANCE_SYSTEM_STATISTIC;
    }

    @Override
    @Transactional
    public void execute() throws SocketException {
        // The sample is saved before cleanup, so both steps run in the same transaction.
        addStatistic();
        cleanUpStatistic();
    }

    private void addStatistic() {
        final var instanceStatistic = new InstanceStatisticEntity();
        instanceStatistic.setInstanceId(instanceIdManager.getInstanceId());
        final var hardware = systemInfo.getHardware();
        instanceStatistic.setAvailableMemory(hardware.getMemory().getAvailable());
        // OSHI measures CPU ticks over a 1000 ms delay, so this call blocks for about a second and
        // returns a fraction between 0 and 1. Multiplying by 100 and rounding gives a percentage,
        // for example 0.237 becomes 24.
        instanceStatistic.setCpuLoad((short) Math.round(hardware.getProcessor().getSystemCpuLoad(1000) * 100));
        instanceStatisticRepository.save(instanceStatistic);
    }

    private void cleanUpStatistic() {
        // The cutoff is now minus the retention setting in milliseconds. For example, 3 600 000
        // keeps only this instance's samples from the last hour.
        instanceStatisticRepository.cleanByInstanceIdAndDateLessThen(instanceIdManager.getInstanceId(),
                OffsetDateTime.now().minus(instanceGlobalSettingAccessor.getCommonValues().getInstance()
                        .getStatisticsRetentionPeriodInMSec(), ChronoUnit.MILLIS));

        //clean all instances statistics older than 24 hours
        instanceStatisticRepository.cleanByDateLessThen(OffsetDateTime.now().minus(1000L * 60 * 60 * 24, ChronoUnit.MILLIS));
    }
}
