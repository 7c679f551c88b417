/*
 * Names the resource type and permission that a method's caller must hold; ResourceRolesAspect
 * checks it before the call.
 */
package at.lorrorix.flowy.admin.annotations;

import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(ResourceRoles.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ResourceRole {

    // Empty selects the first @PathVariable argument; otherwise a parameter name, optionally
    // followed by a dot and one field of that argument.
    String resourceIdPath() default "";

    ResourceType resourceType();

    PermissionType permissionType();

}
