/*
 * Adds common tags to the meter registry once this configuration bean is constructed. The tags are
 * the instance type in lower case, the instance id, and the environment name from the frontend
 * global settings.
 */
package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.context.annotation.Configuration;

@RequiredArgsConstructor
@Configuration
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MetricsConfig {

    FlowyCoreProperties flowyCoreProperties;

    InstanceIdManager instanceIdManager;

    FrontendGlobalSettingManager frontendGlobalSettingManager;

    MeterRegistry meterRegistry;

    @PostConstruct
    public void metricsCommonTags() {
        // Common tags are applied through a registry filter, so they reach meters registered after
        // this call. The tag values are read once at startup, so their sources must already hold
        // their values.
        meterRegistry.config().commonTags(
            "application", flowyCoreProperties.getInstance().getType().name().toLowerCase(),
            "instanceId", instanceIdManager.getInstanceId(),
            "enviromentName", frontendGlobalSettingManager.getValues().getEnvironmentName());
    }

}
