/*
 * Step failure for an email that was not found, with its id shown in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ImapMessageNotFoundException extends ProcessStepsException {


    public ImapMessageNotFoundException(final String id) {
        super("Email [%s] was not found".formatted(id));
    }

}
