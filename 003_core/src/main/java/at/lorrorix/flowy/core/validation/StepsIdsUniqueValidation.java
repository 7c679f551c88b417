/*
 * Rejects a set of process steps in which an id repeats. The steps are converted to a Jackson
 * tree, and the text of each field named "id" is collected from it, including ids inside nested
 * objects. A violation then lists the repeated ids.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.models.steps.ProcessSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class StepsIdsUniqueValidation
        implements ConstraintValidator<StepsIdsUniqueConstraint, ProcessSteps> {

    private final ObjectMapper objectMapper;

    @Override
    public boolean isValid(final ProcessSteps processSteps, final ConstraintValidatorContext context) {
        final JsonNode jsonNode = objectMapper.valueToTree(processSteps.getSteps());
        final var ids = new HashSet<String>();
        final var duplicates = jsonNode.findValuesAsText("id")
                .stream()
                .filter(id -> !ids.add(id))
                .collect(Collectors.joining(", "));

        if (!duplicates.isEmpty()) {
            final var hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
            hibernateContext.disableDefaultConstraintViolation();
            // The joined list is rendered into the template through an expression variable.
            hibernateContext.addExpressionVariable("ids", duplicates)
                    .buildConstraintViolationWithTemplate("The next ids are duplicated: ${ids}")
                    .enableExpressionLanguage()
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

}
