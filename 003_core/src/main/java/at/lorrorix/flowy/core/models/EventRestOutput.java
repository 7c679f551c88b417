/*
 * Mutable result of an HTTP exchange: body, full body, status code and text, and headers with one
 * string value per name.
 */
package at.lorrorix.flowy.core.models;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class EventRestOutput {
    private Object body;
    private Object fullBody;
    private HttpStatus statusCode;
    private String statusText;
    private Map<String, String> headers;
}
