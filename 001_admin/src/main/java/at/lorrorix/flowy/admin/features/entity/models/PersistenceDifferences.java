/*
 * Pairs the entity side and the persisted side of one field.
 */
package at.lorrorix.flowy.admin.features.entity.models;

public record PersistenceDifferences(PersistenceFlowyEntityFieldWithName entity, PersistenceFlowyEntityFieldWithName persistence) {
}
