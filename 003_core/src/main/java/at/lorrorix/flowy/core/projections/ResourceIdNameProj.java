/*
 * Projection that adds a resource type, held as plain text, to an id and name;
 * ResourceRoleRepository fills it from native SQL.
 */
package at.lorrorix.flowy.core.projections;

public interface ResourceIdNameProj extends IdNameProj {
    String getType();
}
