/*
 * Step failure reporting that a child process run ended by timeout, with the process named in
 * brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ChildProcessTimeoutException extends ProcessStepsException {
    public ChildProcessTimeoutException(final String processName) {
        super("Child process [%s] execution finished with timeout".formatted(processName));
    }
}
