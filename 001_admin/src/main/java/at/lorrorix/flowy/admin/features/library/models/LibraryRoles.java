/*
 * Detailed library view that adds GDPR flag, size and filename to Library. Its projection
 * constructor is public, and its entity constructor is protected for LibraryHistory.
 */
package at.lorrorix.flowy.admin.features.library.models;

import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.List;

import lombok.Getter;

@Getter
public class LibraryRoles extends Library {
	private Boolean isGdprRelevant;
	private Long size;
	private String filename;

	public LibraryRoles(
			final LibraryFull library,
			final List<ResourceRoleEntity> resourceRoleEntities) {
		super(library, resourceRoleEntities);
		init(library.isGdprRelevant(), library.size(), library.filename());
	}

	protected LibraryRoles(
			final LibraryEntity entity,
			final List<ResourceRoleEntity> resourceRoleEntities) {
		super(entity, resourceRoleEntities);
		init(entity.getIsGdprRelevant(), entity.getSize(), entity.getFilename());
	}

	/**
	 * Private like Library's own init, so each class sets only its own fields and neither call
	 * dispatches to the other.
	 */
	private void init(
			final Boolean isGdprRelevant,
			final Long size,
			final String filename) {
		this.isGdprRelevant = isGdprRelevant;
		this.size = size;
		this.filename = filename;
	}
}
