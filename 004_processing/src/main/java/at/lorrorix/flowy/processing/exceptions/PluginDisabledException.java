/*
 * Step failure reporting that a named plugin is disabled, with the name shown in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class PluginDisabledException extends ProcessStepsException {
    public PluginDisabledException(final String pluginName) {
        super("Plugin [%s] was disabled".formatted(pluginName));
    }
}
