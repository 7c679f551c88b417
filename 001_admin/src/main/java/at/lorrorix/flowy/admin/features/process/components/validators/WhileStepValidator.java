/*
 * Validates a while step by handing its nested steps back to the shared steps validator context,
 * so loop bodies go through the same per-type validators as other steps.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.StepsValidatorContext;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.WhileStepProperties;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class WhileStepValidator implements StepValidator<WhileStepProperties> {

    private final StepsValidatorContext stepsValidatorContext;

    WhileStepValidator(@Lazy final StepsValidatorContext stepsValidatorContext) {
        this.stepsValidatorContext = stepsValidatorContext;
    }

    @Override
    @NonNull
    public StepType getType() {
        return StepType.WHILE;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(
        @NonNull final WhileStepProperties properties
    ) {
        // The while step gets no checks of its own; a while nested in the body recurses back
        // through the context.
        return stepsValidatorContext.validate(properties.getSteps());
    }

}
