/*
 * Fixes the status to 403 Forbidden and takes a message.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.http.HttpStatus;

public class HttpForbiddenException extends HttpException {

    public HttpForbiddenException(final String message) {
        super(HttpStatus.FORBIDDEN, message);
    }

}
