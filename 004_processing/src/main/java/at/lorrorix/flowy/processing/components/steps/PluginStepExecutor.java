/*
 * Runs an action of a plugin packaged as a jar, loaded through the OSGi framework. The input map
 * is built in a fixed order: plugin setting values, then credentials, then cached values from the
 * input mappings, and a later put overwrites an earlier one with the same key. The jar is
 * installed as a bundle, its class is created by reflection and execute(action, input) is called.
 * The result is converted to a map, and the output mappings copy parts of it back into the event
 * cache.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.PluginProperties;
import at.lorrorix.flowy.core.repositories.PluginRepository;
import at.lorrorix.flowy.core.services.SettingCoreService;
import at.lorrorix.flowy.processing.components.PluginManager;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.PluginDisabledException;
import at.lorrorix.flowy.processing.exceptions.PluginNotFoundException;
import at.lorrorix.flowy.processing.exceptions.PluginSettingDisabledException;
import at.lorrorix.flowy.processing.exceptions.PluginSettingNotFoundException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class PluginStepExecutor implements StepExecutor<PluginProperties> {

    private final PluginRepository pluginRepository;
    private final SettingCoreService settingCoreService;
    private final CredentialsManager credentialsManager;
    private final StepsCache stepsCache;
    /**
     * OSGi framework whose bundle context installs and loads the plugin jars.
     */
    private final Framework felixFramework;
    private final PluginManager pluginManager;
    private final ObjectMapper objectMapper;


    @Override
    public void execute(final StepArguments<PluginProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // The plugin is checked first, so a missing or inactive plugin fails before settings or
        // credentials are read.
        final var pluginEntity = findPlugin(properties.getPluginName());
        final Map<String, Object> input = new HashMap<>();

        if (properties.getPluginSettingName() != null) {
            final var settingEntity = findPluginSetting(properties.getPluginSettingName());
            input.putAll(settingEntity.getValues());
        }

        if (properties.getCredentialName() != null) {
            input.putAll(getCredentials(stepArguments));
        }

        if (properties.getInput() != null) {
            properties.getInput().forEach((key, path) -> {
                // Each mapping value is a cache path; a null value is left out, so the plugin sees
                // the key as absent rather than null.
                final Object value = stepsCache.safeGet(stepArguments.getEventEntity().getId(), path.toString(), Object.class);

                if (value != null) {
                    // Every "$." in the key is removed, not only a leading one, so "$.customer"
                    // becomes "customer".
                    input.put(key.replace("$.", ""), value);
                }
            });
        }

        final Map<String, Object> output = executePluginAction(properties.getAction(), pluginEntity, input);

        if (properties.getOutput() != null) {
            properties.getOutput().forEach((key, path) -> {
                // Here the key is a path evaluated against the plugin's output map, and the
                // mapping value is the cache path that receives the result.
                final var value = stepsCache.safeGet(key, output, Object.class);
                stepsCache.set(stepArguments.getEventEntity().getId(), path.toString(), value);
            });
        }
    }


    @Override
    public StepType getType() {
        return StepType.PLUGIN;
    }


    /**
     * Throws PluginNotFoundException when no plugin has the name; only the INACTIVE status is
     * rejected, so every other status passes.
     */
    private PluginEntity findPlugin(final String name) {
        final var pluginEntity = pluginRepository.findByName(name).orElseThrow(() -> new PluginNotFoundException(name));

        if (ActiveStatus.INACTIVE.equals(pluginEntity.getStatus())) {
            throw new PluginDisabledException(name);
        }

        return pluginEntity;
    }


    /**
     * Unlike findPlugin, only ACTIVE is accepted here, so any other status, null included, raises
     * PluginSettingDisabledException.
     */
    private SettingEntity findPluginSetting(final String name) {
        final Optional<SettingEntity> settingOptional = settingCoreService.findPluginSetting(name);

        if (settingOptional.isPresent()) {
            final var settingEntity = settingOptional.get();

            if (ActiveStatus.ACTIVE.equals(settingEntity.getStatus())) {
                return settingEntity;
            }

            throw new PluginSettingDisabledException(String.format("Plugin setting [%s] was disabled", name));
        } else {
            throw new PluginSettingNotFoundException(name);
        }
    }


    @SneakyThrows
    private Map<String, Object> executePluginAction(final String action, final PluginEntity pluginEntity, final Map<String, Object> input) {
        final BundleContext bc = felixFramework.getBundleContext();
        final var jar = new File(pluginManager.getPluginsDir(), pluginEntity.getName() + ".jar");
        // The jar is looked up as "<plugin name>.jar" in the plugins directory; installBundle
        // returns the existing bundle when one is already installed from the same location.
        final var bundle = bc.installBundle("file:" + jar.getPath());
        // An installed bundle is returned as it is; a jar written since then is read in again
        if (jar.lastModified() > bundle.getLastModified()) {
            bundle.update();
        }
        // The bundle is started for this call alone and stopped in the finally block, even when
        // the plugin throws.
        bundle.start();

        final Object output;
        try {
            final var clazz = bundle.loadClass(pluginEntity.getClassName());
            // The plugin class needs a public execute(String, Map) method and a public no-argument
            // constructor; a new instance is created for each call, and exceptions from the plugin
            // arrive wrapped in InvocationTargetException.
            final var method = clazz.getMethod("execute", String.class, Map.class);
            final Object instance = clazz.getConstructor().newInstance();
            output = method.invoke(instance, action, input);
        } finally {
            bundle.stop();
        }

        // Jackson converts whatever the plugin returned, a map or a bean, into a String-to-Object
        // map.
        return objectMapper.convertValue(output, new TypeReference<Map<String, Object>>() {});
    }


    /**
     * The credential name is resolved through the event cache, and the credentials manager turns
     * it into key-value pairs that are merged into the plugin input.
     */
    private Map<String, Object> getCredentials(final StepArguments<PluginProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final String credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
        return credentialsManager.getMapValues(credentialName);
    }
}
