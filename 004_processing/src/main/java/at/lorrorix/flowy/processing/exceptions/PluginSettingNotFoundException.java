/*
 * Step failure for a plugin setting that was not found; the pluginName argument fills the
 * brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class PluginSettingNotFoundException extends ProcessStepsException {

    public PluginSettingNotFoundException(final String pluginName) {
        super("Plugin setting [%s] was not found".formatted(pluginName));
    }
}
