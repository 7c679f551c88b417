/*
 * Pairs an entity version with a persistence version; either may be null.
 */
package at.lorrorix.flowy.admin.features.entity.models;

public record PersistenceVersion(Integer entity, Integer persistence) {}
