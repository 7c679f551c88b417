package at.lorrorix.flowy.core.models.steps.properties.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The new user gets the roles named in the inherited roles field.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class CreateUserStepFields extends RolesStepFields {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String email;

}
