/*
 * Adds an optional ActiveStatus filter to the fields inherited from SearchByNameRequest, and
 * springdoc documents each field as its own query parameter.
 */
package at.lorrorix.flowy.admin.requests;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class SearchByNameAndStatusRequest extends SearchByNameRequest {

  private ActiveStatus status;
}
