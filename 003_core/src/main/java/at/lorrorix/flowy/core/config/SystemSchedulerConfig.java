/*
 * Builds the system task scheduler. Its pool size comes from the instance global settings, read
 * once when the bean is created.
 */
package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@RequiredArgsConstructor
@Configuration
public class SystemSchedulerConfig {

    private final InstanceGlobalSettingAccessor settingAccessor;

    @Bean
    public ThreadPoolTaskScheduler systemScheduler() {
        var threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(settingAccessor.getCommonValues().getSystemSchedulerPoolSize());
        // Threads are named with this prefix followed by a counter, which makes scheduler work
        // easy to spot in thread dumps.
        threadPoolTaskScheduler.setThreadNamePrefix("systemScheduler");
        // Cancelled tasks leave the work queue at once instead of waiting out their delay, so
        // frequently rescheduled jobs do not pile up.
        threadPoolTaskScheduler.setRemoveOnCancelPolicy(true);
        return threadPoolTaskScheduler;
    }

}
