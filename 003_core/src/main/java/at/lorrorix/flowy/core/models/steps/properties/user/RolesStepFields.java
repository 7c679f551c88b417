/*
 * Step fields holding a roles value, given either as a cache path or as a Set-like string, plus
 * the inherited target object path.
 */
package at.lorrorix.flowy.core.models.steps.properties.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class RolesStepFields extends UserStepFields {

    @Schema(description = "Supported: cache path, Set<String> like string value.")
    private String roles;

}
