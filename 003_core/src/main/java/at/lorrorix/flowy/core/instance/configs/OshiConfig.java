/*
 * Provides one shared OSHI SystemInfo bean for reading hardware and operating system data.
 */
package at.lorrorix.flowy.core.instance.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import oshi.SystemInfo;

@Configuration
public class OshiConfig {
	@Bean
	public SystemInfo systemInfo() {
		return new SystemInfo();
	}
}
