/*
 * Builds the thread pool used to send emails, sized from the instance's processing settings so
 * that the core and maximum thread counts are equal and the pool keeps a fixed size.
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
public class EmailExecutorConfig {

    private final InstanceSettingManager instanceSettingManager;

    @Bean
    public ThreadPoolTaskExecutor emailExecutor() {
        var threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // The setting is read once when the bean is created, so changing it later does not resize
        // this pool.
        threadPoolTaskExecutor.setCorePoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxEmailSendingThreads());
        threadPoolTaskExecutor.setMaxPoolSize(
                instanceSettingManager.getInstanceProcessingSetting().getMaxEmailSendingThreads());
        threadPoolTaskExecutor.setThreadNamePrefix("emailExecutor");

        return threadPoolTaskExecutor;
    }
}
