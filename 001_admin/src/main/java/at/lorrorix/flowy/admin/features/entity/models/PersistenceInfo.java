/*
 * Two flags: whether persistence exists and whether it holds data.
 */
package at.lorrorix.flowy.admin.features.entity.models;

public record PersistenceInfo(boolean exist, boolean withData) {}
