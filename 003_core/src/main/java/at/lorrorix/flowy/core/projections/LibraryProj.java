/*
 * Projection of a library row: id, name, status, type, raw artifact bytes and last modification
 * time.
 */
package at.lorrorix.flowy.core.projections;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;

import java.time.OffsetDateTime;

public interface LibraryProj extends IdNameProj {
    ActiveStatus getStatus();

    LibraryType getType();

    /**
     * Artifact content as raw bytes; LibraryRepository fills this only for libraries whose
     * artifact is set.
     */
    byte[] getArtifact();

    OffsetDateTime getModifiedOn();
}
