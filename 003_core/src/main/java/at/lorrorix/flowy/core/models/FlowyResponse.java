/*
 * Generic response envelope that pairs a typed data payload with an application status, an HTTP
 * status code and a status text.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ResponseStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public final class FlowyResponse<D> {

    private ResponseStatus status;
    private HttpStatus statusCode;
    private String statusText;
    private D data;
}
