/*
 * Declares lookups of the roles assigned to a user, with or without system roles.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.entities.RoleEntity;

import java.util.List;

public interface CustomRoleRepository {

	List<RoleEntity> findNotSystemRolesByUserId(long userId);

	List<RoleEntity> findByUserId(long userId);

}
