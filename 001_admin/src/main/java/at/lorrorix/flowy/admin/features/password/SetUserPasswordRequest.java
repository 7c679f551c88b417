/*
 * Holds a register token and the new plain password, both required non-blank.
 */
package at.lorrorix.flowy.admin.features.password;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class SetUserPasswordRequest {

    @NotBlank
    private String registerToken;

    @NotBlank
    private String password;

}
