/*
 * Input of a user step carrying an email and a password, on top of the shared user step fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ValidatePasswordUserStepFields extends UserStepFields {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String email;

    /**
     * Only non-blankness is checked; whitespace-only passwords are rejected.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String password;

}
