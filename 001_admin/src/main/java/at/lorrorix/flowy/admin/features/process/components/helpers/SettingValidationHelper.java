/*
 * Checks a setting that a step names. A null name passes, and an unknown name yields one not-found
 * error. A known setting is compared with the expected setting type and then checked for the
 * current user's USE permission.
 */
package at.lorrorix.flowy.admin.features.process.components.helpers;

import at.lorrorix.flowy.admin.features.setting.SettingAdminRepository;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.enums.StepType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SettingValidationHelper {
    private final SettingAdminRepository settingAdminRepository;
    private final PermissionValidationHelper permissionValidationHelper;

    @NonNull
    public List<ValidationError> validate(
            @Nullable final String settingName,
            @NonNull final StepType stepType,
            @NonNull final SettingType settingType
    ) {
        final var errors = new ArrayList<ValidationError>();
        if (settingName == null) {
            return errors;
        }

        // The lookup returns the id and type for the name, which are the only values the later
        // checks read.
        var settingOptional = settingAdminRepository.findIdAndTypeByName(settingName);
        if (settingOptional.isEmpty()) {
            final var message = "%s setting '%s' not found".formatted(stepType, settingName);
            errors.add(new ValidationError("steps", message));
            // Returning here skips the type and permission checks, because both need the stored
            // setting.
            return errors;
        }

        var setting = settingOptional.get();
        // A setting of another type adds an error, but the permission check below still runs, so
        // both errors can appear together.
        if (!settingType.equals(setting.type())) {
            final var message = "Setting '%s' must be %s, but %s given".formatted(settingName, settingType, setting.type());
            errors.add(new ValidationError("steps", message));
        }

        final var permissionErrors = permissionValidationHelper.validate(
                settingName,
                setting.id(),
                ResourceType.SETTING
        );
        errors.addAll(permissionErrors);
        return errors;
    }
}
