package at.lorrorix.flowy.cli.configs;

import at.lorrorix.flowy.cli.FlowyCliProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Registers FlowyCliProperties so the flowy.* settings are bound and validated at startup.
 */
@Configuration
@EnableConfigurationProperties(FlowyCliProperties.class)
public class FlowyUtilPropertiesConfig {
}
