/*
 * Enforces ResourceRole annotations before the annotated method runs. Each check resolves a
 * resource id from the intercepted call's arguments, then asks ResourceRoleService to check the
 * current user's declared permission on that resource. Because ResourceRole is repeatable, a
 * single annotation arrives as ResourceRole and several arrive wrapped in ResourceRoles, so two
 * advices exist and both delegate to the same internal check.
 */
package at.lorrorix.flowy.admin.aspects;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.ResourceRoles;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.services.AuthCoreService;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;

@Aspect
@Component
@RequiredArgsConstructor
public final class ResourceRolesAspect {

    private final ResourceRoleService resourceRoleService;

    private final ObjectMapper objectMapper;

    private final AuthCoreService authCoreService;

    /**
     * Runs for methods carrying several ResourceRole annotations; each is checked in declaration
     * order.
     */
    @Before("@annotation(resourceRoles)")
    public void checkResourceRoles(final JoinPoint joinPoint, final ResourceRoles resourceRoles) {
        Arrays.stream(resourceRoles.value())
                .forEach(checkPermission -> checkResourceRoleInternal(joinPoint, checkPermission));
    }

    @Before("@annotation(resourceRole)")
    public void checkResourceRole(final JoinPoint joinPoint, final ResourceRole resourceRole) {
        checkResourceRoleInternal(joinPoint, resourceRole);
    }

    /**
     * When no resource id can be resolved, the permission service is not called at all.
     */
    private void checkResourceRoleInternal(final JoinPoint joinPoint, final ResourceRole resourceRole) {
        final var method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        final var resourceIdOptional = getResourceId(resourceRole.resourceIdPath(), method.getParameters(), joinPoint.getArgs());
        if (resourceIdOptional.isPresent()) {
            final ResourceType resourceType = resourceRole.resourceType();
            final PermissionType permissionType = resourceRole.permissionType();
            resourceRoleService.checkPermission(authCoreService.getCurrentUserId(),
                    resourceIdOptional.get(), resourceType, permissionType);
        }
    }

    /**
     * Matches argument values to reflected parameters by position. Example: path
     * "request.processId" splits into "request" and "processId", picks the argument whose
     * parameter is named request, converts it to a JSON tree and reads its processId field as a
     * long; any segments after the second are ignored.
     */
    private Optional<Long> getResourceId(final String resourceIdPath, final Parameter[] parameters, final Object[] values) {
        if (resourceIdPath.isEmpty()) {
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].isAnnotationPresent(PathVariable.class)) {
                    // The matched argument must be a Long; any other type makes this cast throw
                    // ClassCastException.
                    return Optional.of((Long) values[i]);
                }
            }
        } else {
            final String[] pathLevels = resourceIdPath.split("\\.");
            if (pathLevels.length > 0) {
                for (int i = 0; i < parameters.length; i++) {
                    // Reflected parameter names equal the source names only when the class was
                    // compiled with parameter names kept.
                    if (parameters[i].getName().equals(pathLevels[0])) {
                        if (pathLevels.length > 1) {
                            return Optional.of(objectMapper.valueToTree(values[i]).get(pathLevels[1]).asLong());
                        }
                        return Optional.of((Long) values[i]);
                    }
                }
            }
        }
        return Optional.empty();
    }

}
