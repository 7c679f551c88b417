/*
 * Turns exceptions thrown while handling requests into FlowyResponse bodies with a FAILED status
 * and a matching HTTP status, so clients get one error shape. Spring picks the handler whose
 * exception type is closest to the thrown one, which leaves the generic handler for everything
 * else. Most handlers pass the exception message through or use a fixed text. Validation errors
 * become a list of field errors sorted by field name, and messages holding serialized step errors
 * are unwrapped with the injected ObjectMapper into errors that carry a step id. Only the
 * data-integrity fallback, unreadable JSON and the generic handler write to the log.
 */
package at.lorrorix.flowy.admin.handlers;

import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.components.StepErrorMessage;
import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.exceptions.TriggerProcessMissingException;
import at.lorrorix.flowy.core.models.FlowyResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.InputCoercionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;
import org.xhtmlrenderer.util.XRRuntimeException;

@Slf4j
@ControllerAdvice
@RequiredArgsConstructor
final class FlowyControllerAdvice {

    /**
     * Used only to parse validation messages as StepErrorMessage JSON.
     */
    private final ObjectMapper objectMapper;

    @ExceptionHandler(DataIntegrityViolationException.class)
    ResponseEntity<FlowyResponse<Void>> handleDataIntegrityViolationException(final PSQLException exception) {

        String message;
        final ServerErrorMessage serverErrorMessage = exception.getServerErrorMessage();

        // Without a server message, table or detail there is nothing to build a readable text
        // from, so a generic text is returned and the full exception is logged.
        if (serverErrorMessage == null
            || serverErrorMessage.getTable() == null
            || serverErrorMessage.getDetail() == null) {
            message = "Data integrity violation";
            log.error(message, exception);
        } else {
            // Example: table orders with detail "Key (code)=(A1) already exists." gives "Resource
            // ORDERS with key (code)=(A1) already exists.", because uncapitalize lowers only the
            // first letter.
            message = "Resource " + serverErrorMessage.getTable().toUpperCase() + " with " +
                StringUtils.uncapitalize(serverErrorMessage.getDetail());
        }
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, message, null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(AccessDeniedException.class)
    ResponseEntity<FlowyResponse<Void>> handleAccessDeniedException(final AccessDeniedException exception) {
        // Forbidden (403), passing the security exception's own message through.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.FORBIDDEN, exception.getMessage(), null), HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler({NoHandlerFoundException.class, NoResourceFoundException.class})
    ResponseEntity<FlowyResponse<Void>> handleNotFoundException(final Exception exception) {
        // Both unknown routes and missing static resources answer 404.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.NOT_FOUND, exception.getMessage(), null), HttpStatus.NOT_FOUND);
    }

    /**
     * Malformed multipart requests, unsupported media types or methods, wrong credentials and
     * binding failures all map to 400 with the exception's own message.
     */
    @ExceptionHandler(value = {MissingServletRequestPartException.class, HttpMediaTypeNotSupportedException.class,
        HttpRequestMethodNotSupportedException.class, BadCredentialsException.class,
        BindException.class})
    ResponseEntity<FlowyResponse<Void>> handleBadRequestException(final Exception exception) {
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, exception.getMessage(), null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    ResponseEntity<FlowyResponse<List<ValidationError>>> handleMethodArgumentNotValidException(final MethodArgumentNotValidException exception) {

        // Each error is cast to FieldError, so every entry is expected to be field-level. Its
        // default message must not be null, or requireNonNull throws.
        final var data = exception.getAllErrors().stream().map(objectError -> {
                final var field = ((FieldError) objectError).getField();
                // Capitalizing runs before parsing; it leaves JSON text starting with a brace
                // unchanged, and plain text reaches the client capitalized.
                final var message = StringUtils.capitalize(Objects.requireNonNull(objectError.getDefaultMessage()));
                final StepErrorMessage stepErrorMessage;
                try {
                    // Text that is not StepErrorMessage JSON ends in the catch and becomes a plain
                    // field error. Example: if the message is a serialized step error whose own
                    // message is another serialized step error, unwrapping stops at the inner one,
                    // and its text and step id are used.
                    stepErrorMessage = getNestedStepErrorMessage(convertStringToStepErrorMessage(message));
                } catch (JsonProcessingException e) {
                    return new ValidationError(field, message);
                }
                return new StepValidationError(field, stepErrorMessage.message(), stepErrorMessage.stepId());
            })
            .sorted(Comparator.comparing(ValidationError::getField)).toList();

        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Validation failed", data), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    ResponseEntity<FlowyResponse<Void>> handleHttpMessageNotReadableException(final HttpMessageNotReadableException exception) {
        // Fallback text used when the root cause is neither case below; the full exception is
        // logged at warn level.
        String message = "JSON parse error";
        log.warn(message, exception);
        final Throwable rootException = exception.getRootCause();
        if (rootException instanceof InputCoercionException && exception.getMessage() != null) {
            // Only the root cause message's first segment, cut at a semicolon or newline, is kept,
            // so "A; B" becomes "A". The length check covers a message made only of separators,
            // which splits to an empty array.
            final String[] parts = rootException.getMessage().split("[;\n]");
            if (parts.length > 0) {
                message = parts[0];
            }
        } else if (rootException instanceof InvalidFormatException invalidFormatException) {
            final String simpleName = invalidFormatException.getTargetType().getSimpleName();
            // Example: the text abc sent for an Integer field gives "Wrong Integer value: 'abc'".
            message = String.format("Wrong %s value: '%s'", simpleName, invalidFormatException.getValue());
        }

        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, message, null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    ResponseEntity<FlowyResponse<Void>> handleMethodArgumentTypeMismatchException() {
        // The conversion details are not exposed; a fixed text is returned instead.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Failed to convert value from path", null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(XRRuntimeException.class)
    ResponseEntity<FlowyResponse<Void>> handleXRRuntimeException() {
        // Any HTML parsing failure from the renderer is reported with a fixed text as 400.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Parse HTML exception", null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(HttpException.class)
    ResponseEntity<FlowyResponse<Object>> handleHttpException(final HttpException exception) {
        // Status and data come from the exception, so code that throws HttpException controls the
        // whole response, including codes other than 400.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, exception.getHttpStatus(), exception.getMessage(), exception.getData()), exception.getHttpStatus());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    ResponseEntity<FlowyResponse<Void>> handleIllegalArgumentException(final Exception exception) {
        // Any IllegalArgumentException, wherever it is thrown, becomes 400 with its own message.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, exception.getMessage(), null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(TriggerProcessMissingException.class)
    ResponseEntity<FlowyResponse<Void>> handleTriggerProcessMissingException() {
        // A fixed text replaces the exception's message.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Can't execute CRON event because process is not set", null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(ObjectOptimisticLockingFailureException.class)
    ResponseEntity<FlowyResponse<Void>> handleObjectOptimisticLockingFailureException() {
        // Optimistic locking conflicts are reported as already removed data, with status 400.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Data was already removed.", null), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(UndeclaredThrowableException.class)
    ResponseEntity<FlowyResponse<Void>> handleUndeclaredThrowableException(final HttpServletRequest request) {
        // The URI must match exactly, so a context path or a trailing slash falls through to the
        // 500 branch. On the module import and validate paths, this exception is reported as a
        // damaged file.
        if ("/module/import".equals(request.getRequestURI()) || "/module/validate".equals(request.getRequestURI())) {
            return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "File is damaged", null), HttpStatus.BAD_REQUEST);
        }

        // Other paths get 500 with no message, and this handler logs nothing.
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.INTERNAL_SERVER_ERROR, null, null), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(Exception.class)
    ResponseEntity<FlowyResponse<Void>> handleException(final Exception exception) {
        // Catches anything that no narrower handler claims; it is logged at error level and its
        // message is returned to the client.
        log.error("Exception handler", exception);
        return new ResponseEntity<>(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.INTERNAL_SERVER_ERROR, exception.getMessage(), null), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Keeps parsing the message field as another StepErrorMessage until it no longer parses, then
     * returns the last one that did. The recursion depth equals the nesting depth.
     */
    private StepErrorMessage getNestedStepErrorMessage(final StepErrorMessage stepErrorMessage) {
        try {
            return getNestedStepErrorMessage(convertStringToStepErrorMessage(stepErrorMessage.message()));
        } catch (JsonProcessingException e) {
            return stepErrorMessage;
        }
    }

    private StepErrorMessage convertStringToStepErrorMessage(final String message) throws JsonProcessingException {
        // Throws JsonProcessingException for text that is not JSON or does not map to
        // StepErrorMessage, which the callers treat as the end of unwrapping.
        return objectMapper.readValue(message, StepErrorMessage.class);
    }

}
