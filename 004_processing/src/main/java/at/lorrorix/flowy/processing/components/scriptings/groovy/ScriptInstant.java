package at.lorrorix.flowy.processing.components.scriptings.groovy;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Pairs a parsed script, and the shell that parsed it, with the time it was last handed out by getScript.
 */
@Getter
@Setter
@RequiredArgsConstructor
class ScriptInstant {

    private Instant lastActive;

    private final GroovyShell shell;

    private final Script script;

}
