package at.lorrorix.flowy.processing.components.scriptings.groovy;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import groovy.lang.Binding;

import lombok.RequiredArgsConstructor;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.springframework.stereotype.Component;

/**
 * Scripts are looked up through GroovyManager, so an expression with the same library set reuses
 * one cached, already parsed Script class.
 */
@Component
@RequiredArgsConstructor
public final class GroovyEngine implements ScriptEngine {
    private final GroovyManager groovyManager;

    @Override
    public Object execute(final ScriptBody scriptBody) {
        final var script = groovyManager.getScript(scriptBody.getResultScript(), scriptBody.getLibraries());
        // Each run gets its own instance of the cached script's class, bound to this run's variables
        final var binding = new Binding();
        if (scriptBody.getVariables() != null) {
            scriptBody.getVariables().forEach(binding::setVariable);
        }

        return InvokerHelper.createScript(script.getClass(), binding).run();
    }

    @Override
    public ScriptEngineType getType() {
        return ScriptEngineType.GROOVY;
    }
}
