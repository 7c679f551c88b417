/*
 * Parses ProcessSteps from JSON and validates it with the default Bean Validation provider. Its
 * validator factory builds StepsValidator and StepsIdsUniqueValidation with their constructor
 * arguments. The tests cover valid lists, per-step violations tagged with the step id, violations
 * inside a WHILE loop's nested steps, duplicate ids at the top level and across nesting, and an
 * empty list.
 */
package at.lorrorix.flowy.core.components;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.validation.StepsIdsUniqueValidation;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

class StepsValidatorTest {

    /**
     * Built with Spring's builder defaults and shared by the tests and the validators built below.
     */
    private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();
    private final Validator validator = createValidator();

    /**
     * Like Spring's factory, gives the validators with constructor arguments what they need.
     */
    private Validator createValidator() {
        final var configuration = Validation.byDefaultProvider().configure();
        final var defaultFactory = configuration.getDefaultConstraintValidatorFactory();
        // getInstance runs when constraints are first checked, after self[0] is assigned below, so
        // StepsValidator receives the finished validator instead of null.
        final Validator[] self = new Validator[1];
        configuration.constraintValidatorFactory(new ConstraintValidatorFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ConstraintValidator<?, ?>> T getInstance(final Class<T> key) {
                if (key == StepsValidator.class) {
                    return (T) new StepsValidator(self[0], objectMapper);
                }
                if (key == StepsIdsUniqueValidation.class) {
                    return (T) new StepsIdsUniqueValidation(objectMapper);
                }
                // Validators without constructor arguments come from the provider's default
                // factory.
                return defaultFactory.getInstance(key);
            }

            // Left empty; nothing is released here.
            @Override
            public void releaseInstance(final ConstraintValidator<?, ?> instance) {
            }
        });
        self[0] = configuration.buildValidatorFactory().getValidator();
        return self[0];
    }

    private Set<String> validate(final String stepsJson) throws Exception {
        // Wraps the array as {"steps": [...]} so it parses as ProcessSteps. Messages are collected
        // into a set, so equal messages count once.
        final var steps = objectMapper.readValue("{\"steps\": " + stepsJson + "}", ProcessSteps.class);
        return validator.validate(steps).stream().map(ConstraintViolation::getMessage).collect(Collectors.toSet());
    }

    /**
     * The message is inserted as raw JSON, so callers pass a quoted string such as "\"x\"" or the
     * literal null.
     */
    private static String log(final int id, final String name, final String message) {
        return "{\"id\": %d, \"name\": \"%s\", \"type\": \"LOG\", \"properties\": {\"message\": %s}}".formatted(id, name, message);
    }

    @Test
    void validStepsPass() throws Exception {
        assertThat(validate("[" + log(1, "a", "\"x\"") + ", " + log(2, "b", "\"y\"") + "]")).isEmpty();
    }

    @Test
    void eachInvalidStepIsReportedWithItsId() throws Exception {
        // Step 1 is valid. Step 7 has a blank name and a null message, which gives two distinct
        // violations that both carry its id.
        final var messages = validate("[" + log(1, "a", "\"x\"") + ", " + log(7, " ", "null") + "]");

        assertThat(messages).hasSize(2).allSatisfy(m -> assertThat(m).contains("\"stepId\":7"));
    }

    @Test
    void invalidStepInsideALoopIsReported() throws Exception {
        // The null message sits only in the nested step, so any violation here comes from checking
        // the loop's inner steps.
        final var messages = validate("""
                [{"id": 1, "name": "loop", "type": "WHILE", "properties": {"query": "true", "steps": [%s]}}]
                """.formatted(log(2, "inner", "null")));

        assertThat(messages).isNotEmpty();
    }

    @Test
    void duplicatedIdsAreRejectedAtAnyDepth() throws Exception {
        assertThat(validate("[" + log(1, "a", "\"x\"") + ", " + log(1, "b", "\"y\"") + "]"))
                .containsExactly("The next ids are duplicated: 1");
        // Id 3 is used both by the loop and by its nested step, so uniqueness is checked across
        // nesting levels.
        assertThat(validate("""
                [{"id": 3, "name": "loop", "type": "WHILE", "properties": {"query": "true", "steps": [%s]}}]
                """.formatted(log(3, "inner", "\"x\""))))
                .containsExactly("The next ids are duplicated: 3");
    }

    @Test
    void emptyStepListIsRejected() throws Exception {
        assertThat(validate("[]")).isNotEmpty();
    }

}
