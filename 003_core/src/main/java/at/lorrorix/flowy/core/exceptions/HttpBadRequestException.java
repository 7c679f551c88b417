/*
 * Fixes the status to 400 and passes the message and optional data up to HttpException; with no
 * message, the reason phrase "Bad Request" becomes the message.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.http.HttpStatus;

public class HttpBadRequestException extends HttpException {

    public HttpBadRequestException() {
        super(HttpStatus.BAD_REQUEST);
    }

    public HttpBadRequestException(final String message) {
        super(HttpStatus.BAD_REQUEST, message);
    }

    public HttpBadRequestException(final String message, final Object data) {
        super(HttpStatus.BAD_REQUEST, message, data);
    }

}
