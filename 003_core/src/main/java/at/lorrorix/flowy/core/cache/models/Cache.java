/*
 * Marker type with no members; AbstractCache implements it.
 */
package at.lorrorix.flowy.core.cache.models;

public interface Cache {
}
