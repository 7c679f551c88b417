/*
 * Request body naming a role; the name must not be blank.
 */
package at.lorrorix.flowy.admin.features.role;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class RoleRequest {

  @NotBlank
  private String name;
}
