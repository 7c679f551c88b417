/*
 * Runtime container annotation for types that hold several FieldComparison entries, so one type
 * can declare more than one comparison.
 */
package at.lorrorix.flowy.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldComparisons {

    FieldComparison[] value();

}
