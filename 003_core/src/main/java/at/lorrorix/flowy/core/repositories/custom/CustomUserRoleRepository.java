/*
 * Declares a check whether a user holds any of the named roles.
 */
package at.lorrorix.flowy.core.repositories.custom;

import java.util.Set;

public interface CustomUserRoleRepository {

	boolean hasRoles(long userId, Set<String> roles);

}
