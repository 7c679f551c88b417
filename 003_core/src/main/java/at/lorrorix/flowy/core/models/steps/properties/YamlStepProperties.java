/*
 * Pairs a YAML action with a source cache path, plus the inherited target-object settings.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.YamlAction;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class YamlStepProperties extends TargetObjectProperties {

    @NotNull
    private YamlAction action;

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source is not valid path")
    private String source;

}
