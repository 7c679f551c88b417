/*
 * Registers two recurring internal jobs, the instance heartbeat and the instance system statistic,
 * with Spring's scheduling infrastructure. Spring calls configureTasks once when the registrar is
 * set up. Each job is handed to InternalJobExecutor under its job type and runs on the shared
 * systemScheduler pool. The intervals are read from the global settings only at that moment, so
 * later changes to those settings do not reschedule the jobs.
 */
package at.lorrorix.flowy.core.jobs.configs;

import at.lorrorix.flowy.core.components.InternalJobExecutor;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@RequiredArgsConstructor
public class InternalJobsCommonRegistrar implements SchedulingConfigurer {
    private final InstanceGlobalSettingAccessor instanceGlobalSettingAccessor;
    private final ThreadPoolTaskScheduler systemScheduler;
    private final InternalJobExecutor internalJobExecutor;

    @Override
    public void configureTasks(final ScheduledTaskRegistrar scheduledTaskRegistrar) {
        // Routes these tasks to the injected pool rather than a default scheduler that Spring
        // would create.
        scheduledTaskRegistrar.setScheduler(systemScheduler);
        // Fixed delay counts from the end of one run to the start of the next, so runs never
        // overlap. The interval and the initial delay are the same value: with 30000 ms the first
        // heartbeat runs 30 s after startup, then 30 s after each run finishes.
        scheduledTaskRegistrar.addFixedDelayTask(
                new IntervalTask(() -> internalJobExecutor.execute(InternalJobType.INSTANCE_HEARTBEAT),
                        Duration.ofMillis(instanceGlobalSettingAccessor.getCommonValues().getInstance().getHeartbeatInMSec()),
                        Duration.ofMillis(instanceGlobalSettingAccessor.getCommonValues().getInstance().getHeartbeatInMSec())));
        // Same scheduling pattern, driven by the separate statistic interval.
        scheduledTaskRegistrar.addFixedDelayTask(
                new IntervalTask(() -> internalJobExecutor.execute(InternalJobType.INSTANCE_SYSTEM_STATISTIC),
                Duration.ofMillis(instanceGlobalSettingAccessor.getCommonValues().getInstance().getStatisticInMSec()),
                Duration.ofMillis(instanceGlobalSettingAccessor.getCommonValues().getInstance().getStatisticInMSec())));
    }

}
