/*
 * Spring component that validates a switch step by recursing into its branches. Each condition's
 * step list is handed to the shared steps validator context. All the errors are flattened, in
 * condition order, into one list. The context also holds this validator, which is why it is
 * injected lazily.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.StepsValidatorContext;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.SwitchCondition;
import at.lorrorix.flowy.core.models.steps.properties.SwitchStepProperties;

import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class SwitchStepValidator implements StepValidator<SwitchStepProperties> {

  /**
   * Validates nested steps, so the steps under each condition go through whichever validators
   * match their types.
   */
  private final StepsValidatorContext stepsValidatorContext;

  // Lazy to break the circular dependency with the context that holds all validators
  SwitchStepValidator(@Lazy final StepsValidatorContext stepsValidatorContext) {
    this.stepsValidatorContext = stepsValidatorContext;
  }

  @NonNull
  @Override
  public StepType getType() {
    return StepType.SWITCH;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final SwitchStepProperties properties) {
    // A switch with no conditions gives an empty list. Stream.toList returns an unmodifiable list,
    // so callers must not append to the result.
    return properties
      .getConditions()
      .stream()
      .map(SwitchCondition::getSteps)
      .map(stepsValidatorContext::validate)
      .flatMap(Collection::stream)
      .toList();
  }

}
