/*
 * Applies data between a resource model and an entity, returning nothing.
 */
package at.lorrorix.flowy.admin.functions;

@FunctionalInterface
public interface ResourceMapper<M, E> {

    void map(M resource, E resourceEntity);

}
