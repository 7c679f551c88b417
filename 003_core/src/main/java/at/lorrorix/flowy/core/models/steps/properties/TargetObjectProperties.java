/*
 * Holds just a required result path. @NotNull is needed because @Pattern alone lets null through:
 * "$.x" passes, while null and "x" fail.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class TargetObjectProperties implements StepProperties {

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;
}
