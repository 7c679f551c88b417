/*
 * Read model for a library that adds active status and library type to BaseResource. It can be
 * built from the entity, from the LibraryFull projection with roles, or from plain values without
 * roles, and every constructor ends in the same init.
 */
package at.lorrorix.flowy.admin.features.library.models;

import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.models.BaseResource;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

@Getter
public class Library extends BaseResource {
	private ActiveStatus status;
	private LibraryType type;

	/**
	 * The protected constructors serve subclasses such as LibraryRoles.
	 */
	protected Library(
			final LibraryEntity entity,
			final List<ResourceRoleEntity> resourceRoleEntities) {
		super(entity, resourceRoleEntities);
		init(entity.getStatus(), entity.getType());
	}

	protected Library(
			final LibraryFull library,
			final List<ResourceRoleEntity> resourceRoleEntities) {
		super(library.id(), library.name(), library.createdOn(), library.modifiedOn(), resourceRoleEntities);
		init(library.status(), library.type());
	}

	public Library(
			final long id,
			final String name,
			final OffsetDateTime createdOn,
			final OffsetDateTime modifiedOn,
			final ActiveStatus status,
			final LibraryType type) {
		super(id, name, createdOn, modifiedOn);
		init(status, type);
	}

	/**
	 * Private, so the init of the same name in LibraryRoles does not override it.
	 */
	private void init(
			final ActiveStatus status,
			final LibraryType type) {
		this.status = status;
		this.type = type;
	}
}
