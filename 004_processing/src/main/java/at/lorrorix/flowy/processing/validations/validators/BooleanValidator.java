/*
 * Accepts only values whose class is exactly Boolean, so a string such as "true" fails the type
 * check; no rules are applied.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.processing.validations.BaseValidator;

import org.springframework.stereotype.Component;

@Component
public final class BooleanValidator extends BaseValidator {

  @Override
  public boolean isTypeValid(final Object value) {
    return value.getClass().equals(Boolean.class);
  }

  @Override
  public DataType getType() {
    return DataType.BOOLEAN;
  }
}
