/*
 * Validates a step that runs another process by name. It looks the process up through the admin
 * repository and, if found, checks permissions on it through the permission helper; otherwise it
 * reports that the process does not exist.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.ProcessAdminRepository;
import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.PermissionValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteProcessStepProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ExecuteProcessStepValidator implements StepValidator<ExecuteProcessStepProperties> {

    private final ProcessAdminRepository processAdminRepository;
    private final PermissionValidationHelper permissionValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.EXECUTE_PROCESS;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final ExecuteProcessStepProperties properties) {
        // The name is resolved to an id first because the permission check needs both the name and
        // the id of the PROCESS resource. An empty Optional skips that check entirely.
        return processAdminRepository.findIdByName(properties.getProcessName()).map(id ->
            permissionValidationHelper.validate(properties.getProcessName(), id, ResourceType.PROCESS)
        ).orElseGet(() -> {
            final var errors = new ArrayList<ValidationError>();
            // For a step naming process "billing", the message reads "EXECUTE_PROCESS process
            // 'billing' not found" and is filed under the "steps" field, returned as a one-element
            // ArrayList.
            var message = "EXECUTE_PROCESS process '%s' not found".formatted(properties.getProcessName());
            errors.add(new ValidationError("steps", message));
            return errors;
        });
    }

}
