/*
 * Configures a Python step as a non-empty map of named scripts, each pairing optional execution
 * code with a required result.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.NotNullValues;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class PythonStepProperties extends BaseLanguageStepProperties {

    @NotNull
    @NotEmpty
    @NotNullValues
    @Valid
    private Map<String, PythonScript> set;

    @Getter
    @Setter
    @EqualsAndHashCode
    public static class PythonScript implements Serializable {

        private String execution;

        @NotBlank
        private String result;

    }

}
