/*
 * Step failure reporting a disabled process setting, whose name the message shows in brackets for
 * the reader.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ProcessSettingsDisabledException extends ProcessStepsException {
    public ProcessSettingsDisabledException(final String processSettingName) {
        super("Process setting [%s] was disabled".formatted(processSettingName));
    }
}
