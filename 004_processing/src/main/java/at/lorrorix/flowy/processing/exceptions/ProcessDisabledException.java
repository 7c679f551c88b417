/*
 * Step failure reporting that a named process is disabled, with its name shown in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ProcessDisabledException extends ProcessStepsException {
    public ProcessDisabledException(final String processName) {
        super("Process [%s] was disabled".formatted(processName));
    }
}
