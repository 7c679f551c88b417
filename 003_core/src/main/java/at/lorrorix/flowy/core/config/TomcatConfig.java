/*
 * Makes Tomcat's connector run requests on the injected httpExecutor pool instead of its own
 * thread pool, so request concurrency is bounded by that executor's settings.
 */
package at.lorrorix.flowy.core.config;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.embedded.tomcat.TomcatProtocolHandlerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@RequiredArgsConstructor
@Configuration
public class TomcatConfig {

    private final ThreadPoolTaskExecutor httpExecutor;

    @Bean
    public TomcatProtocolHandlerCustomizer<?> tomcatProtocolHandlerCustomizer() {
        return protocolHandler -> protocolHandler.setExecutor(httpExecutor);
    }

}
