/*
 * Adds a required, non-blank process setting name to the inherited target properties; equality
 * also compares the superclass fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class ProcessSettingProperties extends TargetObjectProperties {

    @NotBlank
    private String processSettingName;

}
