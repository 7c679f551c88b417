/*
 * Builds the fixed-size pool for process execution, with the core and maximum thread counts both
 * taken from the instance's processing settings.
 */
package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.processing.components.InstanceSettingManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@RequiredArgsConstructor
@Slf4j
public class ProcessExecutorConfig {

    private final InstanceSettingManager instanceSettingManager;

    @Bean
    public ThreadPoolTaskExecutor processExecutor() {
        var threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxProcessingThreads());
        threadPoolTaskExecutor.setMaxPoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxProcessingThreads());
        // A task that the pool rejects, for example once it is shut down or its queue is full, is
        // only logged at debug level: it is dropped without running and the caller gets no
        // exception.
        threadPoolTaskExecutor.setRejectedExecutionHandler((r, executor) -> {
            log.debug("Rejecting task ...");
        });
        threadPoolTaskExecutor.setThreadNamePrefix("processExecutor");

        return threadPoolTaskExecutor;
    }
}
