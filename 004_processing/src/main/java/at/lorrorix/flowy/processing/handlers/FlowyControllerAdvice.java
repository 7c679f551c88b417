/*
 * Turns exceptions thrown from Spring MVC controllers into FlowyResponse bodies with a FAILED
 * status and a matching HTTP status. Validation, JSON parsing and bad-credential errors become 400
 * responses that carry the exception message. HttpException supplies its own status and data. Any
 * other exception is logged and answered with a 500 and no message. Spring picks the most specific
 * matching handler, so the Exception handler runs only when none of the others match.
 */
package at.lorrorix.flowy.processing.handlers;

import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.processing.exceptions.ValidationException;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@ControllerAdvice
public final class FlowyControllerAdvice {

    /**
     * Builds the body through getBadValidationFlowyResponse, which fills in FAILED, 400 and the
     * message with no data.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<FlowyResponse<Void>> handleValidationException(final ValidationException e) {
        return new ResponseEntity<>(getBadValidationFlowyResponse(e.getMessage()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Malformed or unmappable JSON is treated as a client error, and the parser's message is sent
     * back as the response text.
     */
    @ExceptionHandler(JsonProcessingException.class)
    public ResponseEntity<FlowyResponse<Void>> handleJsonProcessingException(final JsonProcessingException e) {
        final FlowyResponse<Void> response = new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, e.getMessage(), null);

        return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
    }

    /**
     * Both the body's status and the response status come from the exception, so they always
     * agree, and the exception's data is passed through as the payload.
     */
    @ExceptionHandler(HttpException.class)
    public ResponseEntity<FlowyResponse<Object>> httpExceptions(final HttpException e) {
        final FlowyResponse<Object> response = new FlowyResponse<>(
            ResponseStatus.FAILED,
            e.getHttpStatus(),
            e.getMessage(),
            e.getData()
        );

        return new ResponseEntity<>(response, e.getHttpStatus());
    }

    /**
     * Failed authentication is reported as 400, not 401, with the exception message as the text.
     */
    @ExceptionHandler(BadCredentialsException.class)
    public ResponseEntity<FlowyResponse<Void>> handleBadCredentialsException(final BadCredentialsException e) {
        final FlowyResponse<Void> response = new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, e.getMessage(), null);

        return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
    }

    /**
     * Fallback for every exception that no more specific handler above matches.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<FlowyResponse<Void>> handleExceptions(final Exception e) {
        log.error("REST TRIGGER MANAGER exception", e);
        // The message is left null, so the client sees only the 500 status, and the stack trace
        // goes only to the log.
        final FlowyResponse<Void> response = new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.INTERNAL_SERVER_ERROR, null, null);

        return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Public helper that handleValidationException also uses, and callers must pass a non-null
     * message.
     */
    public FlowyResponse<Void> getBadValidationFlowyResponse(@NonNull final String exceptionMessage) {
        return new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, exceptionMessage, null);
    }

}
