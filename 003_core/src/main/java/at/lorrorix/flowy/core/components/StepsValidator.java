/*
 * Validates each step of a step list by running the injected Bean Validation validator on every
 * step and turning each step-level violation into a custom violation on the list. Each custom
 * message is a JSON object built from the step's id and the original message. It is attached under
 * the violation's property path at the step's list position, so callers can tell which step failed
 * and why.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class StepsValidator
    implements ConstraintValidator<ValidSteps, List<Step<StepProperties>>> {

  private final Validator validator;
  private final ObjectMapper objectMapper;

  @Override
  public boolean isValid(
      final List<Step<StepProperties>> steps,
      final ConstraintValidatorContext ctx
  ) {
    if (steps == null || steps.isEmpty()) {
      return true;
    }

    // Only the custom per-step violations are reported; without this the constraint's own default
    // message would also be added whenever false is returned.
    ctx.disableDefaultConstraintViolation(); // Disable the default constraint violation

    // An AtomicBoolean is used because the lambda below can only capture effectively final locals.
    final var isValid = new AtomicBoolean(true);

    steps.forEach(step -> {
      final Set<ConstraintViolation<Step<StepProperties>>> violations = validator.validate(step);
      if (!violations.isEmpty()) {
        for (final ConstraintViolation<Step<StepProperties>> violation : violations) {
          String message;
          try {
            message =
                objectMapper.writeValueAsString(new StepErrorMessage(step.getId(),
                    violation.getMessage()));
            // indexOf gives the first position of an equal step, so two equal steps are both
            // reported at the first one's index.
            ctx
                .buildConstraintViolationWithTemplate(message)
                .addPropertyNode(violation.getPropertyPath().toString())
                .inIterable()
                .atIndex(steps.indexOf(step))
                .addConstraintViolation()
                .disableDefaultConstraintViolation();
          } catch (final JsonProcessingException e) {
            throw new RuntimeException(e);
          }

        }
        isValid.set(false);
      }
    });

    return isValid.get();
  }
}
