/*
 * Signals that a parent process has no matching child event, and names that parent process in
 * brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ChildEventOfParentProcessNotFoundException extends ProcessStepsException {
    public ChildEventOfParentProcessNotFoundException(final String processName) {
        super("Child event for parent process [%s] was not found".formatted(processName));
    }
}
