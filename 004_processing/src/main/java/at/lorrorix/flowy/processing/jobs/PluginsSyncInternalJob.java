/*
 * Internal job of type PLUGINS_SYNC that delegates each run to the plugin manager's sync.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.components.PluginManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PluginsSyncInternalJob implements InternalJob {

    private final PluginManager pluginManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.PLUGINS_SYNC;
    }

    @Override
    public void execute() {
        // Runs on the caller's thread, so any exception from sync reaches the job runner.
        pluginManager.sync();
    }

}
