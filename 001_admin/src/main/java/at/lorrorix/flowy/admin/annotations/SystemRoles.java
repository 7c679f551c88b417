/*
 * Lists the system roles required to call a method; SystemRolesAspect passes them with the current
 * user id to RoleService before the call.
 */
package at.lorrorix.flowy.admin.annotations;

import at.lorrorix.flowy.core.enums.SystemRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SystemRoles {

    SystemRole[] roles();

}
