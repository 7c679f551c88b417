/*
 * Builds the instance's data directory path once: the configured directory plus the lowercased
 * instance type name, e.g. dir /data and type ABC give /data/abc.
 */
package at.lorrorix.flowy.core.instance.components;

import at.lorrorix.flowy.core.FlowyCoreProperties;

import java.io.File;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
@Getter
public final class InstanceDirectory {
	private final String appDir;

	InstanceDirectory(final FlowyCoreProperties fCoreProps) {
		this.appDir = fCoreProps.getInstance().getDir() + File.separator + fCoreProps.getInstance()
				.getType().name()
				.toLowerCase();
	}
}
