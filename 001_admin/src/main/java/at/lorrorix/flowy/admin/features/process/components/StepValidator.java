/*
 * Contract for per-step-type validation: getType names the step type a validator handles, and
 * validate returns the errors in that step's properties, empty when valid.
 */
package at.lorrorix.flowy.admin.features.process.components;

import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import java.util.List;

import org.springframework.lang.NonNull;

public interface StepValidator<T extends StepProperties> {
    @NonNull
    StepType getType();

    @NonNull
    List<ValidationError> validate(@NonNull T properties);
}
