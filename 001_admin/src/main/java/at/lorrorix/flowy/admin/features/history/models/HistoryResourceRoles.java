/*
 * Reads just the roles list from a stored history resource so access can be checked by role id.
 */
package at.lorrorix.flowy.admin.features.history.models;

import at.lorrorix.flowy.core.models.ResourceRole;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class HistoryResourceRoles {
    private List<ResourceRole> roles;
}
