/*
 * Before any method annotated with SystemRoles runs, passes the current user id and the
 * annotation's role list to RoleService.checkRoles; the advice has no other logic.
 */
package at.lorrorix.flowy.admin.aspects;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.role.RoleService;
import at.lorrorix.flowy.core.services.AuthCoreService;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

@Aspect
@Component
@RequiredArgsConstructor
public final class SystemRolesAspect {

    private final RoleService roleService;

    private final AuthCoreService authCoreService;

    /**
     * The annotation is bound by parameter name, so the name in the pointcut must match the
     * parameter systemRoles.
     */
    @Before("@annotation(systemRoles)")
    public void checkSystemRoles(final SystemRoles systemRoles) {
        roleService.checkRoles(authCoreService.getCurrentUserId(), systemRoles.roles());
    }

}
