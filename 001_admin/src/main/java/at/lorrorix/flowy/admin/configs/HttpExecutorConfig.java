/*
 * Provides a thread pool named with the httpExecutor prefix, sized from the server's Tomcat thread
 * settings.
 */
package at.lorrorix.flowy.admin.configs;

import lombok.NoArgsConstructor;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@NoArgsConstructor
class HttpExecutorConfig {

    @Bean
    ThreadPoolTaskExecutor httpExecutor(final ServerProperties serverProperties) {
        final var threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Core size follows Tomcat's min-spare threads and max size follows Tomcat's max threads;
        // with Spring's default unbounded queue, threads beyond core are only added once the queue
        // is full.
        threadPoolTaskExecutor.setCorePoolSize(serverProperties.getTomcat().getThreads().getMinSpare());
        threadPoolTaskExecutor.setMaxPoolSize(serverProperties.getTomcat().getThreads().getMax());
        threadPoolTaskExecutor.setThreadNamePrefix("httpExecutor");
        return threadPoolTaskExecutor;
    }

}
