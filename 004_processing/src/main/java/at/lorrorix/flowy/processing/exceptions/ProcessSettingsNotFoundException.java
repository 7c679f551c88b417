/*
 * Step failure reporting a process setting that was not found, with the setting name shown in
 * brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ProcessSettingsNotFoundException extends ProcessStepsException {
    public ProcessSettingsNotFoundException(final String processSettingName) {
        super("Process setting [%s] was not found".formatted(processSettingName));
    }
}
