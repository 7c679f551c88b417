/*
 * Names the variables a step removes. The list must be present and non-empty, but its entries are
 * not checked, so blank names pass validation.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class UnsetVariablesStepProperties implements StepProperties {

    @NotNull
    @NotEmpty
    private List<String> variables;
}
