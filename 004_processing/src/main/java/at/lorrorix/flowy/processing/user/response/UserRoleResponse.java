/*
 * Read-only view of a role with its id, name and timestamps.
 */
package at.lorrorix.flowy.processing.user.response;

import java.time.OffsetDateTime;

public record UserRoleResponse(Long id, String name, OffsetDateTime createdOn, OffsetDateTime modifiedOn) {
}
