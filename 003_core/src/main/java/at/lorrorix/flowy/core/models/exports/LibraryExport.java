/*
 * Builds an export copy of a LibraryEntity, carrying its binary artifact as Base64 text so it fits
 * a text format. Name and role entities go to the parent constructor, and every other setting is
 * read straight from the entity.
 */
package at.lorrorix.flowy.core.models.exports;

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

  public LibraryExport(final LibraryEntity e, final List<ResourceRoleEntity> resourceRoleEntities) {
    super(e.getName(), resourceRoleEntities);
    this.status = e.getStatus();
    // A null artifact stays null instead of being encoded; a non-null byte array, even an empty
    // one, becomes a Base64 string.
    this.artifact = e.getArtifact() == null ? null : Base64.getEncoder().encodeToString(e.getArtifact());
    this.filename = e.getFilename();
    this.size = e.getSize();
    this.type = e.getType();
    this.isGdprRelevant = e.getIsGdprRelevant();
  }
}
