/*
 * Schedules the processing module's recurring internal jobs. Spring calls configureTasks once
 * while it sets up scheduling. The method binds the registrar to the shared system scheduler and
 * adds twelve fixed-delay tasks, each of which passes one InternalJobType to InternalJobExecutor.
 * Each task's delay is read from the global settings at that moment, so later changes to those
 * settings don't alter a schedule that is already running.
 */
package at.lorrorix.flowy.processing.jobs.configs;

import at.lorrorix.flowy.core.components.InternalJobExecutor;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@EnableScheduling
@Configuration
@RequiredArgsConstructor
public class InternalJobsRegistrar implements SchedulingConfigurer {

    private final ProcessingGlobalSettingManager globalSettingManager;

    /**
     * Every job registered below runs on this pool, so its thread count limits how many of the
     * jobs can run at the same time.
     */
    private final ThreadPoolTaskScheduler systemScheduler;

    private final InternalJobExecutor internalJobExecutor;

    @Override
    public void configureTasks(final ScheduledTaskRegistrar scheduledTaskRegistrar) {
        // This must be set for the tasks to use the system pool. Without it Spring creates its own
        // single-threaded scheduler, and one slow job would hold back all the others.
        scheduledTaskRegistrar.setScheduler(systemScheduler);

        // The interval is passed twice, once as the delay between runs and once as the initial
        // delay, so nothing runs at startup. For example, with cleanUpLogsDelayInMSec at 60000 the
        // first clean-up starts about 60 s after scheduling begins. Each later run starts 60 s
        // after the previous one finishes, so runs of one job never overlap. A value of zero or
        // below makes the underlying executor reject the task.
        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_UP),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getCleanUpLogsDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getCleanUpLogsDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_UP_ERRORS),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getCleanUpErrorsDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getCleanUpErrorsDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.FIX_EXECUTION_STATE),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getFixExecutionStateDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getFixExecutionStateDelayInMSec())
            )
        );

        // The connection, plugin, trigger-event, storage, library, REST template and Groovy script
        // jobs each read their delay from their own settings section. They can therefore be tuned
        // separately from the process-execution jobs.
        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CONNECTIONS_SYNC),
                Duration.ofMillis(globalSettingManager.getValues().getConnections().getSyncDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getConnections().getSyncDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.PLUGINS_SYNC),
                Duration.ofMillis(globalSettingManager.getValues().getPlugin().getSyncDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getPlugin().getSyncDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.HANDLE_EVENTS),
                Duration.ofMillis(globalSettingManager.getValues().getTriggerEventHandler().getHandleDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getTriggerEventHandler().getHandleDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_STORAGE),
                Duration.ofMillis(globalSettingManager.getValues().getStorage().getCleanUpDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getStorage().getCleanUpDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.LIBRARIES_SYNC),
                Duration.ofMillis(globalSettingManager.getValues().getLibrary().getSyncDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getLibrary().getSyncDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_REST_TEMPLATES),
                Duration.ofMillis(globalSettingManager.getValues().getRestTemplate().getCleanUpDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getRestTemplate().getCleanUpDelayInMSec())
            )
        );

        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_GROOVY_SCRIPTS),
                Duration.ofMillis(globalSettingManager.getValues().getGroovyScript().getCleanUpDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getGroovyScript().getCleanUpDelayInMSec())
            )
        );

        // Event fetching is timed by the process-execution section, like the three clean-up and
        // state-fixing jobs above.
        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.PROCESS_EVENTS),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getFetchEventsDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getProcessExecution().getFetchEventsDelayInMSec())
            )
        );

        // Cache-file clean-up is timed by the cache-file section's sync delay rather than by a
        // clean-up delay.
        scheduledTaskRegistrar.addFixedDelayTask(
            new IntervalTask(
                () -> internalJobExecutor.execute(InternalJobType.CLEAN_CACHE_FILES),
                Duration.ofMillis(globalSettingManager.getValues().getCacheFile().getSyncDelayInMSec()),
                Duration.ofMillis(globalSettingManager.getValues().getCacheFile().getSyncDelayInMSec())
            )
        );

    }

}
