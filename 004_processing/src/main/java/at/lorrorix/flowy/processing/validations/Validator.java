/*
 * Contract shared by the per-type validators: validate is the entry point, the type checks feed
 * it, and getType is the key under which ValidatorFactory registers each implementation.
 */
package at.lorrorix.flowy.processing.validations;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;

public interface Validator {

  void validate(Object value, RuleField ruleField, TriggerValidationType validationType, String path);

  void validateType(Object value, RuleField ruleField, TriggerValidationType validationType, String path);

  void validateGenericSubType(Object value, RuleField ruleField, TriggerValidationType validationType);

  boolean isTypeValid(Object value);

  DataType getType();
}
