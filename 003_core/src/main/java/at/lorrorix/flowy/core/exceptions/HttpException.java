/*
 * Base unchecked exception that carries an HTTP status and an optional data payload, both exposed
 * through the Lombok getters getHttpStatus and getData.
 */
package at.lorrorix.flowy.core.exceptions;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class HttpException extends RuntimeException {

    private final HttpStatus httpStatus;
    private final Object data;

    public HttpException(final HttpStatus httpStatus) {
        // Uses the status reason phrase as the message, so NOT_FOUND yields "Not Found"; data
        // stays null here and in the two-argument form.
        super(httpStatus.getReasonPhrase());
        this.httpStatus = httpStatus;
        this.data = null;
    }

    public HttpException(final HttpStatus httpStatus, final String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.data = null;
    }

    public HttpException(final HttpStatus httpStatus, final String message, final Object data) {
        super(message);
        this.httpStatus = httpStatus;
        this.data = data;
    }

}
