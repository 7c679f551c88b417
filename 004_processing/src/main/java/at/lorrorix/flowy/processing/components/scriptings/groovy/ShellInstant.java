package at.lorrorix.flowy.processing.components.scriptings.groovy;

import groovy.lang.GroovyShell;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Pairs a shell with the time it was last requested for its library set and the sum of its library
 * files' modification times when it was made.
 */
@Getter
@Setter
@RequiredArgsConstructor
class ShellInstant {

    private Instant lastActive;

    private final GroovyShell shell;

    private final long librariesModified;

}
