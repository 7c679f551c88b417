/*
 * Immutable response shape for a user: identity, name, email, creation and modification times, and
 * the roles attached to that user.
 */
package at.lorrorix.flowy.processing.user.response;

import java.time.OffsetDateTime;
import java.util.List;

public record UserDetailsResponse(Long id,
                                  String name,
                                  String email,
                                  OffsetDateTime createdOn,
                                  OffsetDateTime modifiedOn,
                                  List<UserRoleResponse> roles) {
}
