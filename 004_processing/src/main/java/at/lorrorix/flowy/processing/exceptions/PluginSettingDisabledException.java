/*
 * Step failure for a disabled plugin setting; the constructor argument, named pluginName, fills
 * the brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class PluginSettingDisabledException extends ProcessStepsException {

    public PluginSettingDisabledException(final String pluginName) {
        super("Plugin setting [%s] was disabled".formatted(pluginName));
    }
}
