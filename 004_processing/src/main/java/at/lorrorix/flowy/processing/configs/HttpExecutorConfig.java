/*
 * Builds the executor for HTTP trigger work, a fixed-size pool whose core and maximum thread
 * counts both come from the instance's processing settings.
 */
package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.processing.components.InstanceSettingManager;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@RequiredArgsConstructor
public class HttpExecutorConfig {

    private final InstanceSettingManager instanceSettingManager;

    @Bean
    public ThreadPoolTaskExecutor httpExecutor() {
        var threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // The setting is read only when the bean is created.
        threadPoolTaskExecutor.setCorePoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxTriggerHttpThreads());
        threadPoolTaskExecutor.setMaxPoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxTriggerHttpThreads());
        // Thread names start with "httpExecutor", which marks these threads in thread dumps.
        threadPoolTaskExecutor.setThreadNamePrefix("httpExecutor");

        return threadPoolTaskExecutor;
    }
}
