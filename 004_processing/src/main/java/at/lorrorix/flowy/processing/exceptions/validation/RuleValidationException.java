/*
 * Reports a field whose value breaks a validation rule, and keeps the field name, the rule type
 * and an optional validation type for callers to read. It also keeps the rejected value and the
 * rule's operand when these are known. Only the two static factories create instances. Both
 * factories build the same message, and only the longer one fills the value and the operand.
 */
package at.lorrorix.flowy.processing.exceptions.validation;

import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.processing.exceptions.ValidationException;

import lombok.Getter;

@Getter
public final class RuleValidationException extends ValidationException {

    private final TriggerValidationType validationType;
    private final String fieldName;
    private final RuleType ruleType;
    private final Object rejectedValue;
    private final Object ruleOperand;

    private RuleValidationException(String message,
            TriggerValidationType validationType,
            String fieldName,
            RuleType ruleType,
            Object rejectedValue,
            Object ruleOperand) {
        super(message);
        this.validationType = validationType;
        this.fieldName = fieldName;
        this.ruleType = ruleType;
        this.rejectedValue = rejectedValue;
        this.ruleOperand = ruleOperand;
    }

    /**
     * Short form for callers that do not pass the value: getRejectedValue and getRuleOperand then
     * return null, so readers must allow for null.
     */
    public static RuleValidationException of(TriggerValidationType validationType, String fieldName, RuleType ruleType) {
        String message = validationType == null
                ? String.format("The '%s' field does not comply with the %s rule", fieldName, ruleType)
                : String.format("The '%s' field from %s does not comply with the %s rule", fieldName, validationType, ruleType);
        return new RuleValidationException(message, validationType, fieldName, ruleType, null, null);
    }

    public static RuleValidationException of(TriggerValidationType validationType, String fieldName, RuleType ruleType,
            Object rejectedValue, Object ruleOperand) {
        // The value and the operand never enter the text, so they are only available through the
        // getters; with a null type and field age the message reads The 'age' field does not
        // comply with the <rule> rule.
        String message = validationType == null
                ? String.format("The '%s' field does not comply with the %s rule", fieldName, ruleType)
                : String.format("The '%s' field from %s does not comply with the %s rule", fieldName, validationType, ruleType);
        return new RuleValidationException(message, validationType, fieldName, ruleType, rejectedValue, ruleOperand);
    }
}
