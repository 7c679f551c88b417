/*
 * Container Java uses when ResourceRole is repeated on one method; the aspect checks each element
 * in array order.
 */
package at.lorrorix.flowy.admin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ResourceRoles {

    ResourceRole[] value();

}
