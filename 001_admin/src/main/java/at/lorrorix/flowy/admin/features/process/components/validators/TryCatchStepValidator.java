/*
 * Spring component that validates a try-catch step by recursing into its nested steps. It gathers
 * the try steps and, when present, the finally steps into one list. The shared steps validator
 * context then checks that list in a single call. The context also holds this validator, hence the
 * lazy injection.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.StepsValidatorContext;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class TryCatchStepValidator implements StepValidator<TryCatchStepProperties> {

  /**
   * Used to validate the collected nested steps through the matching validators.
   */
  private final StepsValidatorContext stepsValidatorContext;

  // Lazy to break the circular dependency with the context that holds all validators
  TryCatchStepValidator(@Lazy final StepsValidatorContext stepsValidatorContext) {
    this.stepsValidatorContext = stepsValidatorContext;
  }

  @NonNull
  @Override
  public StepType getType() {
    return StepType.TRY_CATCH;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final TryCatchStepProperties properties) {
    // The steps are copied into a new ArrayList so the finally steps can be appended. Try steps
    // come first, so their errors precede those of the finally steps.
    final List<Step<StepProperties>> steps = new ArrayList<>(properties.getTrySteps().getSteps());
    // Finally steps are optional; when the block is null, only the try steps are validated.
    if (properties.getFinallySteps() != null) {
      steps.addAll(properties.getFinallySteps().getSteps());
    }
    // One call covers both blocks, so the errors come back as a single list.
    return stepsValidatorContext.validate(steps);
  }

}
