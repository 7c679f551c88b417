/*
 * Caches Groovy shells keyed by library-name set and parsed scripts keyed by expression plus that
 * set, with both maps shared by all callers. getScript always goes through getShell first, so a
 * shell rebuilt after a library change is what the script cache compares against, and any script
 * parsed by the old shell is parsed again. Each access stamps lastActive, and a separate call to
 * cleanUp later evicts entries whose stamp is older than the TTL and closes the class loaders of
 * evicted shells.
 */
package at.lorrorix.flowy.processing.components.scriptings.groovy;

import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.processing.components.LibraryManager;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Caches one shell per library set and one parsed script per expression and library set; cleanUp
 * drops entries idle longer than the configured TTL. A shell is built again, and its scripts parsed
 * again, once one of its library files has changed.
 */
@Component
@RequiredArgsConstructor
public final class GroovyManager {

    private final ProcessingGlobalSettingManager globalSettingManager;

    private final LibraryManager libraryManager;

    private final GroovyShell defaultShell = new GroovyShell();

    /**
     * ConcurrentHashMap.compute runs the check-and-replace for one key atomically, so two callers
     * asking for the same library set never both build a shell.
     */
    private final Map<Set<String>, ShellInstant> shells = new ConcurrentHashMap<>();

    private final Map<ScriptKey, ScriptInstant> scripts = new ConcurrentHashMap<>();

    public GroovyShell getShell(final Set<String> libraries) {
        if (libraries == null || libraries.isEmpty()) {
            return defaultShell;
        }
        // A shell made before one of its library files was written or removed is built again.
        final long librariesModified = libraries.stream().mapToLong(libraryName -> libraryFile(libraryName).lastModified()).sum();
        // A one-element array lets the lambda report the shell it discarded, so that shell's
        // loader is closed after compute returns rather than while the map entry is locked.
        final var replaced = new GroovyShell[1];
        final var shellInstant = shells.compute(libraries, (l, cached) -> {
            final var current = cached != null && cached.getLibrariesModified() == librariesModified
                    ? cached : new ShellInstant(createShell(libraries), librariesModified);
            // Set only when an existing entry was swapped out; a first build has nothing to close.
            if (cached != null && current != cached) {
                replaced[0] = cached.getShell();
            }
            // Refreshed on every request, reused or new, so cleanUp measures idleness from the
            // last use.
            current.setLastActive(Instant.now());
            return current;
        });
        // closeLoader rethrows an IOException as UncheckedIOException, so a failing close surfaces
        // to the caller of getShell.
        if (replaced[0] != null) {
            closeLoader(replaced[0]);
        }
        return shellInstant.getShell();
    }

    public Script getScript(final String expression, final Set<String> libraries) {
        // Must run before the script lookup: the identity check below depends on getShell having
        // already replaced a stale shell.
        final var shell = getShell(libraries);
        // A script parsed by a shell since replaced is parsed again by the current one.
        final var scriptInstant = scripts.compute(new ScriptKey(expression, libraries), (scriptKey, cached) -> {
            // Identity comparison with the current shell; since parsing happens inside compute,
            // concurrent requests for the same key parse the expression at most once.
            final var current = cached != null && cached.getShell() == shell
                    ? cached : new ScriptInstant(shell, shell.parse(scriptKey.expression()));
            current.setLastActive(Instant.now());
            return current;
        });
        return scriptInstant.getScript();
    }

    public void cleanUp() throws IOException {
        // With a TTL of 60000 ms and now at 12:00:00, the cutoff is 11:59:00; an entry last active
        // at 11:58:30 is after-the-cutoff-false and is evicted, one at 11:59:00 is kept.
        final var inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getGroovyScript().getInactiveTtlInMSec());

        scripts.values().removeIf(scriptInstant -> inactiveInstant.isAfter(scriptInstant.getLastActive()));

        final var expiredShells = new ArrayList<GroovyShell>();
        final var shellsIterator = shells.keySet().iterator();
        while (shellsIterator.hasNext()) {
            // Deciding inside computeIfPresent reads the live value, so a getShell that refreshed
            // the entry since the iterator saw the key keeps it alive.
            shells.computeIfPresent(shellsIterator.next(), (l, shellInstant) -> {
                if (!inactiveInstant.isAfter(shellInstant.getLastActive())) {
                    return shellInstant;
                }
                // Returning null removes the entry; the shell is collected so its loader can be
                // closed outside the map.
                expiredShells.add(shellInstant.getShell());
                return null;
            });
        }
        // An IOException from close propagates out of cleanUp, which declares it.
        for (final var shell : expiredShells) {
            shell.getClassLoader().clearCache();
            shell.getClassLoader().close();
        }
    }

    private GroovyShell createShell(final Set<String> libraries) {
        // A fresh loader per library set keeps classes from different sets apart and lets one
        // set's classes be released by closing its loader.
        final var classLoader = new GroovyClassLoader();

        libraries.forEach(libraryName -> classLoader.addClasspath(libraryFile(libraryName).getPath()));

        return new GroovyShell(classLoader);
    }

    private static void closeLoader(final GroovyShell shell) {
        try {
            shell.getClassLoader().clearCache();
            shell.getClassLoader().close();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File libraryFile(final String libraryName) {
        // Library "util" resolves to the libraries directory, the platform separator, "util", then
        // the Groovy library extension.
        return new File(libraryManager.getLibrariesDir() + File.separator + libraryName + LibraryType.GROOVY.getExtension());
    }
}
