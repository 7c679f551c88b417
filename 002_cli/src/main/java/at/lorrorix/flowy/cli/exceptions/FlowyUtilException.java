/*
 * Unchecked exception the CLI throws when a credential typed at the console is empty.
 */
package at.lorrorix.flowy.cli.exceptions;

public class FlowyUtilException extends RuntimeException {

    public FlowyUtilException(final String message) {
        super(message);
    }
}
