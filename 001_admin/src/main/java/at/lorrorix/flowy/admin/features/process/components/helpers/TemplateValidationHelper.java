/*
 * Checks a text template that a step names: it must exist, and the current user must hold USE
 * permission on it. Unlike the other helpers, it compares no type.
 */
package at.lorrorix.flowy.admin.features.process.components.helpers;

import at.lorrorix.flowy.admin.features.text_template.TextTemplateAdminRepository;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TemplateValidationHelper {
    private final TextTemplateAdminRepository textTemplateAdminRepository;
    private final PermissionValidationHelper permissionValidationHelper;

    @NonNull
    public List<ValidationError> validate(
            @Nullable final String templateName,
            @NonNull final StepType stepType
    ) {
        // A null name yields an empty list without any lookup.
        if (templateName == null) {
            return new ArrayList<>();
        }

        // If the lookup finds an id, the result is exactly the permission errors. Only when it is
        // empty does orElseGet build a list holding one not-found error.
        return textTemplateAdminRepository
                .findIdByName(templateName)
                .map(id -> permissionValidationHelper.validate(templateName, id, ResourceType.TEXT_TEMPLATE))
                .orElseGet(() -> {
                    final var errors = new ArrayList<ValidationError>();
                    final var message = "%s template '%s' not found".formatted(stepType, templateName);
                    errors.add(new ValidationError("steps", message));
                    return errors;
                });
    }
}
