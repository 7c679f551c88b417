package at.lorrorix.flowy.processing.components.scriptings.groovy;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import groovy.lang.Binding;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Scripts are looked up through GroovyManager, so an expression with the same library set reuses
 * one cached, already parsed Script instance.
 */
@Component
@RequiredArgsConstructor
public final class GroovyEngine implements ScriptEngine {
    private final GroovyManager groovyManager;

    @Override
    public Object execute(final ScriptBody scriptBody) {
        final var script = groovyManager.getScript(scriptBody.getResultScript(), scriptBody.getLibraries());
        // With null or empty variables the binding is left untouched, so the cached script keeps
        // whatever binding an earlier call gave it.
        if (scriptBody.getVariables() != null && !scriptBody.getVariables().isEmpty()) {
            final var binding = new Binding();
            scriptBody.getVariables().forEach(binding::setVariable);
            script.setBinding(binding);
        }

        return script.run();
    }

    @Override
    public ScriptEngineType getType() {
        return ScriptEngineType.GROOVY;
    }
}
