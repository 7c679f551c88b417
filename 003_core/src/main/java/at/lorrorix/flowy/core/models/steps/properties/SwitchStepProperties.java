/*
 * Lists the conditions of a switch step, and @Valid validates each one in turn. A null or empty
 * list fails, and equality also compares the inherited script-engine fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class SwitchStepProperties extends ScriptEngineStepProperties {

    @Valid
    @NotNull
    @NotEmpty
    private List<SwitchCondition> conditions;
}
