/*
 * Callback that takes one resource entity and returns nothing.
 */
package at.lorrorix.flowy.admin.functions;

import at.lorrorix.flowy.core.entities.ResourceEntity;

@FunctionalInterface
public interface Consumer<T extends ResourceEntity> {

    void accept(T resourceEntity);

}
