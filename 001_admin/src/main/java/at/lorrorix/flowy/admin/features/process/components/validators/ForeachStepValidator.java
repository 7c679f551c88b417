/*
 * Validates a foreach step by sending its nested steps back through the shared steps validation
 * context, so steps inside a loop go through the same validation as the outer list.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.StepsValidatorContext;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ForeachStepProperties;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class ForeachStepValidator implements StepValidator<ForeachStepProperties> {

    private final StepsValidatorContext stepsValidatorContext;

    ForeachStepValidator(@Lazy final StepsValidatorContext stepsValidatorContext) {
        this.stepsValidatorContext = stepsValidatorContext;
    }

    @Override
    @NonNull
    public StepType getType() {
        return StepType.FOREACH;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final ForeachStepProperties properties) {
        // Recursion depth follows the nesting of foreach steps, and the result is whatever list
        // the context builds for the nested steps.
        return stepsValidatorContext.validate(properties.getSteps());
    }

}
