/*
 * Unchecked exception for a null or empty RSS URL, whose message matches the reason text.
 */
package at.lorrorix.flowy.processing.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Leaving a Spring MVC handler, it becomes an HTTP 400 response with this reason.
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "URL is null or empty")
public class RssUrlRequiredException extends RuntimeException {

    public RssUrlRequiredException() {
            super("URL is null or empty");
        }

    }
