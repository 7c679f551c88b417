/*
 * Spring component that validates a process-setting step by handing its setting name to the shared
 * setting helper. The helper also receives this validator's step type and the PROCESS setting
 * type. Its error list is returned unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.SettingValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ProcessSettingProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessSettingStepValidator implements StepValidator<ProcessSettingProperties> {

  private final SettingValidationHelper settingValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // getType() passes this value to the helper in validate along with the setting name.
    return StepType.PROCESS_SETTING;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final ProcessSettingProperties properties) {
    // Passes SettingType.PROCESS, where the plugin validator passes SettingType.PLUGIN, so the
    // helper is asked about the process setting kind.
    return settingValidationHelper.validate(
      properties.getProcessSettingName(),
      getType(),
      SettingType.PROCESS
    );
  }

}
