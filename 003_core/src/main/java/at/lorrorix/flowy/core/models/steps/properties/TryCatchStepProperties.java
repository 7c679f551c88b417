/*
 * Describes a try/catch/finally step. The try block and at least one catch entry are required and
 * validated recursively through @Valid, while the finally block is optional.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.NamedSteps;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class TryCatchStepProperties implements StepProperties {

    /**
     * The JSON keys are "try", "catch" and "finally" because those words are Java keywords and
     * can't be field names.
     */
    @Valid
    @NotNull
    @JsonProperty("try")
    private NamedSteps trySteps;
    @Valid
    @NotEmpty
    @JsonProperty("catch")
    private List<ExceptionCatch> exceptionCatches;
    @Valid
    @JsonProperty("finally")
    private NamedSteps finallySteps;
    /**
     * Optional path: null passes, and a value that is set must look like "$.error".
     */
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Actual exception is not valid path")
    private String exceptionMessage;
}
