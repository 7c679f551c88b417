/*
 * Internal job of type CLEAN_GROOVY_SCRIPTS that delegates to the Groovy manager's cleanup.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.components.scriptings.groovy.GroovyManager;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GroovyScriptsCleanUpInternalJob implements InternalJob {

    private final GroovyManager groovyManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_GROOVY_SCRIPTS;
    }

    @Override
    @SneakyThrows
    public void execute() {
        // @SneakyThrows lets a checked exception from cleanUp leave execute without being
        // declared, so the caller receives it unwrapped.
        groovyManager.cleanUp();
    }

}
