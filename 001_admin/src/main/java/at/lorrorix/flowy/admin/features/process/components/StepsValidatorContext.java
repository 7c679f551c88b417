/*
 * Routes each step of a process to the validator registered for its step type and gathers the
 * errors into one list. validateAndThrow wraps the same pass and throws when that list is not
 * empty.
 */
package at.lorrorix.flowy.admin.features.process.components;

import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class StepsValidatorContext {
    /**
     * Keyed by step type; if two injected validators report the same type, the later one in the
     * list replaces the earlier one.
     */
    private final Map<StepType, StepValidator<StepProperties>> validators = new EnumMap<>(StepType.class);

    /**
     * Spring passes the StepValidator beans here; the map is filled once at construction and only
     * read afterwards.
     */
    StepsValidatorContext(final List<StepValidator<? extends StepProperties>> stepValidators) {
        // Unchecked cast: each validator is only called with properties of its own step type
        @SuppressWarnings("unchecked")
        final var validators =
            (List<StepValidator<StepProperties>>) (List<? extends StepValidator<? extends StepProperties>>) stepValidators;
        validators.forEach(stepExecutor -> this.validators.put(stepExecutor.getType(), stepExecutor));
    }

    /**
     * The bad-request exception carries every collected error, so callers see all step problems at
     * once rather than only the first.
     */
    public void validateAndThrow(@NonNull final List<Step<StepProperties>> steps) {
        final var errors = validate(steps);
        if (!errors.isEmpty()) {
            throw new HttpBadRequestException("Steps validation failed", errors);
        }
    }

    /**
     * Errors come out in step order. A step whose type has no registered validator contributes
     * nothing, and an empty step list yields an empty list. The list returned by toList is
     * unmodifiable.
     */
    @NonNull
    public List<ValidationError> validate(@NonNull final List<Step<StepProperties>> steps) {
        return steps.stream()
            .map(
                step -> {
                    final var validator = validators.get(step.getType());
                    return validator == null ? new ArrayList<ValidationError>() : validator.validate(step.getProperties());
                })
            .flatMap(Collection::stream)
            .toList();
    }
}
