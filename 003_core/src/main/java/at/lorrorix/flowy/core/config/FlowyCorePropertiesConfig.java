/*
 * Registers FlowyCoreProperties for configuration binding and builds the AesEncryptor bean from
 * the password in those bound properties.
 */
package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.components.AesEncryptor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@EnableConfigurationProperties(FlowyCoreProperties.class)
@Configuration
public class FlowyCorePropertiesConfig {

    /**
     * The cipher for stored secrets, keyed by the instance password flowy.core.security.password.
     */
    @Bean
    public AesEncryptor aesEncryptor(final FlowyCoreProperties flowyCoreProperties) {
        // The password is read once when the bean is created. Changing the property afterwards
        // does not affect this encryptor instance.
        return new AesEncryptor(flowyCoreProperties.getSecurity().getPassword());
    }
}
