/*
 * Step failure reporting that the token of a named credential has expired, with the name in
 * brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class TokenExpiredException extends ProcessStepsException {


    public TokenExpiredException(final String credentialName) {
        super("Token for [%s] credential was expired".formatted(credentialName));
    }


}
