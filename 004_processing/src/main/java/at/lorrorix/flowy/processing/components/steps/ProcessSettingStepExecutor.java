/*
 * Copies the values of a named process setting into the event cache under the step's target
 * object. The setting must exist and be ACTIVE: a missing setting raises
 * ProcessSettingsNotFoundException and any other status raises ProcessSettingsDisabledException,
 * both with the setting name. On success the whole values map is stored under that one path.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ProcessSettingProperties;
import at.lorrorix.flowy.core.services.SettingCoreService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.ProcessSettingsDisabledException;
import at.lorrorix.flowy.processing.exceptions.ProcessSettingsNotFoundException;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class ProcessSettingStepExecutor implements StepExecutor<ProcessSettingProperties> {

    private final SettingCoreService settingCoreService;
    private final StepsCache stepsCache;


    @Override
    public void execute(final StepArguments<ProcessSettingProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final Optional<SettingEntity> settingOptional = settingCoreService.findProcessSetting(properties.getProcessSettingName());

        if (settingOptional.isPresent()) {
            final var settingEntity = settingOptional.get();

            // Only ACTIVE passes; any other status, null included, goes to the disabled branch.
            if (ActiveStatus.ACTIVE.equals(settingEntity.getStatus())) {
                stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), settingEntity.getValues());
            } else {
                throw new ProcessSettingsDisabledException(properties.getProcessSettingName());
            }
        } else {
            throw new ProcessSettingsNotFoundException(properties.getProcessSettingName());
        }
    }


    @Override
    public StepType getType() {
        return StepType.PROCESS_SETTING;
    }
}
