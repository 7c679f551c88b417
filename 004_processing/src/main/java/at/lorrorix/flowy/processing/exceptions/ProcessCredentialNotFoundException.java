/*
 * Unchecked exception outside the step failure type, naming a missing process credential in single
 * quotes.
 */
package at.lorrorix.flowy.processing.exceptions;

public class ProcessCredentialNotFoundException extends RuntimeException {

    public ProcessCredentialNotFoundException(final String credentialId) {
        super("Process credential name '%s' was not found".formatted(credentialId));
    }
}
