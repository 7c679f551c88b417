/*
 * Export form of a role that passes only the role's name to BaseExport.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.RoleEntity;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public final class RoleExport extends BaseExport {
	public RoleExport(final RoleEntity entity) {
		super(entity.getName());
	}
}
