/*
 * Immutable record of an id, a name and a type string; the id is boxed and may be null.
 */
package at.lorrorix.flowy.admin.models;

public record Usage(Long id, String name, String type) {
}
