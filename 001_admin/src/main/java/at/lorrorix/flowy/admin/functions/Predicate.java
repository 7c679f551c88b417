/*
 * Condition tested against one resource entity, giving true or false.
 */
package at.lorrorix.flowy.admin.functions;

import at.lorrorix.flowy.core.entities.ResourceEntity;

@FunctionalInterface
public interface Predicate<T extends ResourceEntity> {

    boolean test(T resource);

}
