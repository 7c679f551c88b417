/*
 * Reports a missing required field and exposes the field name and an optional validation type
 * through getters. The constructor is private, so the static factory is the only way to build one,
 * and it also composes the message.
 */
package at.lorrorix.flowy.processing.exceptions.validation;

import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.processing.exceptions.ValidationException;

import lombok.Getter;

@Getter
public final class RequiredValidationException extends ValidationException {

    private final TriggerValidationType validationType;
    private final String fieldName;

    private RequiredValidationException(String message, TriggerValidationType validationType, String fieldName) {
        super(message);
        this.validationType = validationType;
        this.fieldName = fieldName;
    }

    /**
     * A null validation type leaves out the from part, so of(null, "email") gives Field 'email' is
     * required; otherwise the type's string form follows the word from.
     */
    public static RequiredValidationException of(TriggerValidationType validationType, String fieldName) {
        String message = validationType == null
                ? String.format("Field '%s' is required", fieldName)
                : String.format("Field '%s' from %s is required", fieldName, validationType);
        return new RequiredValidationException(message, validationType, fieldName);
    }
}
