package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.FlowyCoreProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Registers FlowyCoreProperties as a bean bound from configuration properties.
 */
@EnableConfigurationProperties(FlowyCoreProperties.class)
@Configuration
public class FlowyCorePropertiesConfig {

}
