/*
 * Decides whether the current user may use a referenced resource. The result is either no errors
 * or a single error on the steps field naming the resource, and super users skip the check
 * entirely.
 */
package at.lorrorix.flowy.admin.features.process.components.helpers;

import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.core.services.RoleCoreService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PermissionValidationHelper {
    private final ResourceRoleRepository resourceRoleRepository;
    private final AuthCoreService authCoreService;
    private final RoleCoreService roleCoreService;
    private final ResourceRoleService resourceRoleService;

    @NonNull
    public List<ValidationError> validate(
            @NonNull final String resourceName,
            @NonNull final long resourceId,
            @NonNull final ResourceType resourceType
    ) {
        final var errors = new ArrayList<ValidationError>();
        // The user comes from the current authentication, not from a parameter, so the same
        // arguments can give different results for different callers.
        var userId = authCoreService.getCurrentUserId();
        // Super users pass without any repository query.
        if (roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            return errors;
        }

        // ResourceRoleService prepares the permission set from USE, and the whole set goes to one
        // repository query for this user, resource id and type.
        var permissionTypes = resourceRoleService.preparePermissions(PermissionType.USE);
        boolean hasPermission = resourceRoleRepository.hasPermission(userId, resourceId, resourceType, permissionTypes);
        if (!hasPermission) {
            // The resource name is used only in this message; the check itself relies on the id.
            final var message = "Missed USE permission for %s with name '%s'".formatted(resourceType, resourceName);
            errors.add(new ValidationError("steps", message));
        }

        return errors;
    }
}
