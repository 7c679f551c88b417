/*
 * Spring scheduling configuration that registers the admin's internal jobs as fixed-delay tasks on
 * the system scheduler. Each task only hands a job type to InternalJobExecutor, so the job beans
 * are reached through the executor and not called directly. Every delay is read from the global
 * settings once, while tasks are configured, and is captured in the IntervalTask. The logout task
 * takes its delay from the MFA settings.
 */
package at.lorrorix.flowy.admin.jobs.configs;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.core.components.InternalJobExecutor;
import at.lorrorix.flowy.core.enums.InternalJobType;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@RequiredArgsConstructor
@EnableScheduling
@Configuration
public class InternalJobsRegistrar implements SchedulingConfigurer {
    private final AdminGlobalSettingManager globalSettingManager;
    /**
     * Setting this scheduler on the registrar makes all tasks below run on its thread pool instead
     * of a default scheduler.
     */
    private final ThreadPoolTaskScheduler systemScheduler;
    private final InternalJobExecutor internalJobExecutor;

    /**
     * Each IntervalTask uses the same duration for its interval and its initial delay, so the
     * first run waits one full delay. For example, a setting of 60000 ms runs first one minute
     * after configuration, then one minute after each previous run finishes.
     */
    @Override
    public void configureTasks(@NonNull final ScheduledTaskRegistrar scheduledTaskRegistrar) {
        // run with system scheduler
        scheduledTaskRegistrar.setScheduler(systemScheduler);

        // clean captcha
        scheduledTaskRegistrar.addFixedDelayTask(new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_CAPTCHA),
                Duration.ofMillis(globalSettingManager.getValues().getCaptcha().getCleanDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getCaptcha().getCleanDelayInMSec())
        ));

        // clean edit session
        scheduledTaskRegistrar.addFixedDelayTask(new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_EDIT_SESSION),
                Duration.ofMillis(globalSettingManager.getValues().getEditSession().getCleanDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getEditSession().getCleanDelayInMSec())
        ));

        // clean history
        if (globalSettingManager.getValues().getHistory().isCleanEnabled()) {
            // History cleanup is registered only if it is enabled in the settings when tasks are
            // configured. Otherwise CLEAN_HISTORY is never scheduled by this class.
            scheduledTaskRegistrar.addFixedDelayTask(new IntervalTask(
                    () -> internalJobExecutor.execute(InternalJobType.CLEAN_HISTORY),
                    Duration.ofMillis(globalSettingManager.getValues().getHistory().getCleanDelayInMSec()),
                    Duration.ofMillis(globalSettingManager.getValues().getHistory().getCleanDelayInMSec())
            ));
        }

        // logout users
        scheduledTaskRegistrar.addFixedDelayTask(new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.LOGOUT_USERS),
                Duration.ofMillis(globalSettingManager.getValues().getMfa().getCleanDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getMfa().getCleanDelayInMSec())
        ));

    }
}
