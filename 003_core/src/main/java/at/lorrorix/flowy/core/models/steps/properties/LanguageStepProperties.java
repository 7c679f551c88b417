/*
 * Extends the base language step with a required map named set.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.NotNullValues;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class LanguageStepProperties extends BaseLanguageStepProperties {

    /**
     * The map must be present, hold at least one entry and also pass the project's NotNullValues
     * check.
     */
    @NotNull
    @NotEmpty
    @NotNullValues
    private Map<String, String> set;

}
