/*
 * Projection of a user's name and email address.
 */
package at.lorrorix.flowy.core.projections;

public interface UserProj {
    String getName();
    String getEmail();
}
