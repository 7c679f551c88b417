/*
 * Step failure for a child process that is missing, with its name in brackets in the message.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ChildProcessNotFoundException extends ProcessStepsException {
    public ChildProcessNotFoundException(final String processName) {
        super("Child process [%s] was not found".formatted(processName));
    }
}
