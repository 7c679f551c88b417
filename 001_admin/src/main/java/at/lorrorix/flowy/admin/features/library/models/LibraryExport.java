/*
 * Export form of a library: metadata, roles through ResourceExport, and the artifact as Base64
 * text so it can travel in a text document.
 */
package at.lorrorix.flowy.admin.features.library.models;

import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class LibraryExport extends ResourceExport {
	@NotNull
	private ActiveStatus status;
	private String artifact;
	private String filename;
	private Long size;
	@NotNull
	private LibraryType type;
	private Boolean isGdprRelevant;

	/**
	 * Encodes the artifact bytes; a library with no upload keeps a null artifact rather than an
	 * encoded empty value.
	 */
	public LibraryExport(final LibraryEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
		super(entity.getName(), resourceRoleEntities);
		this.status = entity.getStatus();
		this.artifact = entity.getArtifact() == null ? null : Base64.getEncoder().encodeToString(entity.getArtifact());
		this.filename = entity.getFilename();
		this.size = entity.getSize();
		this.type = entity.getType();
		this.isGdprRelevant = entity.getIsGdprRelevant();
	}
}
