/*
 * Immutable wrapper around a single primitive id, never null.
 */
package at.lorrorix.flowy.core.models;

public record FlowyId(long id) {

}
