package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.core.instance.components.InstanceDirectory;

import java.io.File;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Embedded Apache Felix OSGi framework in which the plugin step installs and runs plugin jars.
 * Its bundle cache lives in the instance directory and is cleared at every start.
 */
@Configuration
@RequiredArgsConstructor
public class FelixFrameworkConfig {

    private final InstanceDirectory instanceDirectory;

    @Bean(destroyMethod = "stop")
    public Framework felixFramework() throws BundleException {
        final var framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, instanceDirectory.getAppDir() + File.separator + "felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        return framework;
    }
}
