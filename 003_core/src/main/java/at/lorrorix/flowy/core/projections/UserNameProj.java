/*
 * Projection of a user's name together with their active status.
 */
package at.lorrorix.flowy.core.projections;

import at.lorrorix.flowy.core.enums.ActiveStatus;

public interface UserNameProj {
    String getName();
    ActiveStatus getStatus();
}
