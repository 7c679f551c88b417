/*
 * Projection that adds a name to the id exposed by IdProj.
 */
package at.lorrorix.flowy.core.projections;

public interface IdNameProj extends IdProj {
    String getName();
}
