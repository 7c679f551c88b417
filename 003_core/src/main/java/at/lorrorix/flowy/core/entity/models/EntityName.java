/*
 * An immutable record holding a single entity name string.
 */
package at.lorrorix.flowy.core.entity.models;

public record EntityName(String name) {}
