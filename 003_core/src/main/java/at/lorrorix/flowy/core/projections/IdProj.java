/*
 * Smallest projection, exposing only an id; several other projections build on it.
 */
package at.lorrorix.flowy.core.projections;

public interface IdProj {
    Long getId();
}
