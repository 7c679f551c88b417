/*
 * Read-only view of a named resource: its id, creation and modification times, and assigned roles.
 */
package at.lorrorix.flowy.core.models;

import java.time.OffsetDateTime;
import java.util.List;

public interface Resource {

    Long getId();

    String getName();

    OffsetDateTime getCreatedOn();

    OffsetDateTime getModifiedOn();

    List<ResourceRole> getRoles();
}
