/*
 * Registry that maps each Validator bean to the name of its getType, so callers can look up the
 * validator for a field's data type or for an array's element type.
 */
package at.lorrorix.flowy.processing.validations;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ValidatorFactory {

  private final Map<String, Validator> validators = new HashMap<>();

  public ValidatorFactory(final List<Validator> restValidators) {
    restValidators.forEach(restValidator -> validators.put(restValidator.getType().name(), restValidator));
  }

  public Validator getValidator(final DataType dataType) {
    return validators.get(dataType.name());
  }

  public Validator getValidator(final GenericSubType dataType) {
    // This searches the same name-keyed map, so a subtype resolves only when some validator's
    // DataType has the same name; otherwise the result is null.
    return validators.get(dataType.name());
  }

}
