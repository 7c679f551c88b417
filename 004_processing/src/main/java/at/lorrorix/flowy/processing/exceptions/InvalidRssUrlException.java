/*
 * Unchecked exception for a bad RSS URL that puts the URL after the text Invalid URL; it extends
 * RuntimeException directly, so a catch of ProcessStepsException misses it.
 */
package at.lorrorix.flowy.processing.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When it leaves a Spring MVC handler, Spring answers HTTP 400 with this fixed reason rather than
 * the message that holds the URL.
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "Invalid URL")
public class InvalidRssUrlException extends RuntimeException {

    public InvalidRssUrlException(String url) {
        super("Invalid URL: " + url);
    }

}
