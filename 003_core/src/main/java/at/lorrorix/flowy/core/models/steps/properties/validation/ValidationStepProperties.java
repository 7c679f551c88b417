/*
 * Validation step properties: two object paths, a validation name and a strict-mode flag, with
 * both paths required to be non-blank and shaped like "$.a.b".
 */
package at.lorrorix.flowy.core.models.steps.properties.validation;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class ValidationStepProperties implements StepProperties {

    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source object is not valid path")
    private String sourceObject;

    @NotBlank
    private String validationName;

    /**
     * Primitive, so it can never be null; when never set it stays false.
     */
    private boolean strictMode = false;

    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

}
