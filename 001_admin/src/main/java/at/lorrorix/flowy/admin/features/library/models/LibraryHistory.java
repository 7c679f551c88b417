/*
 * History snapshot of a library: everything LibraryRoles holds plus the artifact, Base64-encoded,
 * so each entry keeps the file content as it was then; null stays null.
 */
package at.lorrorix.flowy.admin.features.library.models;

import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.Base64;
import java.util.List;

import lombok.Getter;

@Getter
public final class LibraryHistory extends LibraryRoles {
	private final String artifact;

	public LibraryHistory(final LibraryEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
		super(entity, resourceRoleEntities);
		this.artifact = entity.getArtifact() == null ? null : Base64.getEncoder().encodeToString(entity.getArtifact());
	}
}
