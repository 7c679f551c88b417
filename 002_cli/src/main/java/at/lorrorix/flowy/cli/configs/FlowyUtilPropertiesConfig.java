package at.lorrorix.flowy.cli.configs;

import at.lorrorix.flowy.cli.FlowyCliProperties;
import at.lorrorix.flowy.core.components.AesEncryptor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Registers FlowyCliProperties so the flowy.* settings are bound and validated at startup.
 */
@Configuration
@EnableConfigurationProperties(FlowyCliProperties.class)
public class FlowyUtilPropertiesConfig {

    /**
     * Core's cipher, keyed by flowy.security.password; only ENCRYPT and DECRYPT use it, so the
     * password may be absent for the server commands.
     */
    @Bean
    public AesEncryptor aesEncryptor(@Value("${flowy.security.password:#{null}}") final String password) {
        return new AesEncryptor(password);
    }

    /**
     * The client of the server commands (admin's endpoints).
     */
    @Bean
    public RestTemplate restTemplate(final RestTemplateBuilder restTemplateBuilder) {
        return restTemplateBuilder.build();
    }
}
