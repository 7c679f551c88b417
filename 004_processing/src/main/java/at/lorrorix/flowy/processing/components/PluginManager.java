/*
 * Keeps a local plugins directory in line with the active plugins stored in the repository. At
 * startup init picks the directory, either the configured one or a plugins folder under the
 * application directory, and runs a first sync. Each sync deletes files that match no active
 * plugin name and writes the jar bytes of plugins changed since the previous sync, or of all
 * plugins on the first run.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.instance.components.InstanceDirectory;
import at.lorrorix.flowy.processing.FlowyProcessingProperties;
import at.lorrorix.flowy.processing.models.PluginSync;
import at.lorrorix.flowy.processing.repositories.custom.CustomPluginRepository;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PluginManager {

    private final CustomPluginRepository customPluginRepository;
    private final FlowyProcessingProperties flowyProcessingProperties;
    private final InstanceDirectory instanceDirectory;

    /**
     * Null until the first sync completes; while it is null every active plugin is written.
     */
    private OffsetDateTime lastSync;
    @Getter
    private String pluginsDir;

    @PostConstruct
    @SuppressWarnings("checkstyle:RegexpSinglelineJava")
    private void init() {
        pluginsDir = flowyProcessingProperties.getPlugin().getDir() != null
                ? flowyProcessingProperties.getPlugin().getDir()
                : instanceDirectory.getAppDir() + File.separator + "plugins";
        sync();
    }

    public void sync() {
        final OffsetDateTime syncStart = OffsetDateTime.now();
        List<PluginSync> plugins = customPluginRepository.findActivePlugins();
        sync(plugins);
        // lastSync is taken before the active plugins are queried. The next sync rewrites only plugins
        // modified after this moment.
        lastSync = syncStart;
    }

    @SneakyThrows
    @SuppressWarnings("checkstyle:RegexpSinglelineJava")
    private void sync(final List<PluginSync> plugins) {
        final Path pluginDir = Path.of(pluginsDir);
        if (Files.notExists(pluginDir)) {
            log.debug("Plugins directory was created");
            Files.createDirectories(pluginDir);
        }
        // Remove jar files that no longer belong to an active plugin
        try (Stream<Path> paths = Files.walk(pluginDir)) {
            // Files.walk also descends into subdirectories, and any regular file, jar or not, is
            // deleted unless its name without .jar equals an active plugin name, e.g. report.jar
            // is kept for plugin report.
            paths.filter(Files::isRegularFile)
                    .forEach(file -> {
                        final String jarName = file.getFileName().toString().replace(".jar", "");
                        if (plugins.stream().noneMatch(plugin -> plugin.name().equals(jarName))) {
                            delete(file);
                        }
                    });
        }
        plugins.forEach(plugin -> {
            // Only plugins modified strictly after the previous sync start are rewritten;
            // unchanged plugins keep their existing file.
            if (lastSync == null || plugin.modifiedOn().isAfter(lastSync)) {
                update(plugin);
            }
        });
    }

    @SneakyThrows
    @SuppressWarnings("checkstyle:RegexpSinglelineJava")
    private void delete(final Path jarPath) {
        Files.deleteIfExists(jarPath);
        log.info("PLUGIN [{}] was deleted", jarPath);
    }

    @SneakyThrows
    @SuppressWarnings("checkstyle:RegexpSinglelineJava")
    private void update(final PluginSync plugin) {
        // The file name is the plugin name plus .jar, matching the name check used for deletion.
        final Path jarPath = Paths.get(pluginsDir + File.separator + plugin.name() + ".jar");
        if (Files.notExists(jarPath)) {
            log.info("PLUGIN [{}] was added", jarPath);
        } else {
            log.info("PLUGIN [{}] was updated", jarPath);
        }
        // Files.write creates the file, or truncates and overwrites it, with the stored jar bytes.
        Files.write(jarPath, plugin.jar());
    }

}
