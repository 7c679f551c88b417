/*
 * Unchecked exception that names, in single quotes, a validation rule that was not found; the name
 * is declared non-null.
 */
package at.lorrorix.flowy.processing.exceptions;

import org.springframework.lang.NonNull;

public class ValidationRuleNotExistException extends RuntimeException {


    public ValidationRuleNotExistException(@NonNull final String name) {
        super("Resource VALIDATION_RULE with name '%s' was not found".formatted(name));
    }

}
