/*
 * Holds one required force flag as a query parameter object, which stays false when the client
 * omits it.
 */
package at.lorrorix.flowy.admin.requests;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class DeleteForceRequest {

  @NotNull
  private Boolean force = false;
}
