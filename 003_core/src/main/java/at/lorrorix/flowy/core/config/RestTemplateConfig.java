/*
 * Exposes one shared RestTemplate with default settings for injection wherever outbound HTTP calls
 * are made.
 */
package at.lorrorix.flowy.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
