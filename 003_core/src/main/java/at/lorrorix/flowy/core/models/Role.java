/*
 * Plain model of a role, copied field by field from a RoleEntity. It holds the id, name, system
 * and assignability flags, and the creation and modification timestamps.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.RoleEntity;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class Role {

	private long id;
	private String name;
	/**
	 * A Boolean wrapper, so a null copied from the entity stays null rather than becoming false.
	 */
	private Boolean isSystem;
	private Boolean isAssignableToUser;
	private OffsetDateTime createdOn;
	private OffsetDateTime modifiedOn;

	public Role(final RoleEntity roleEntity) {
		this.id = roleEntity.getId();
		this.name = roleEntity.getName();
		this.isSystem = roleEntity.getIsSystem();
		this.isAssignableToUser = roleEntity.getIsAssignableToUser();
		this.createdOn = roleEntity.getCreatedOn();
		this.modifiedOn = roleEntity.getModifiedOn();
	}
}
