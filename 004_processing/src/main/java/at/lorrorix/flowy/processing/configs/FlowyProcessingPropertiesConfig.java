/*
 * Registers FlowyProcessingProperties as a configuration-properties bean, so its values are bound
 * from the environment and can be injected.
 */
package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.processing.FlowyProcessingProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(FlowyProcessingProperties.class)
public class FlowyProcessingPropertiesConfig {}
