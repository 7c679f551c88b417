/*
 * Step failure reporting that a named plugin was not found, with the name shown in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class PluginNotFoundException extends ProcessStepsException {
    public PluginNotFoundException(final String pluginName) {
        super("Plugin [%s] was not found".formatted(pluginName));
    }
}
