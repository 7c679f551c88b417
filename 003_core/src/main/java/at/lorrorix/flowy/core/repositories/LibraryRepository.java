/*
 * Library lookups by GDPR flag and by loaded artifact, reporting LIBRARY as the type for generic
 * resource handling.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.LibraryProj;

import java.util.List;

public interface LibraryRepository extends ResourceRepository<LibraryEntity> {

    /**
     * Ids and names of libraries with the given GDPR flag and status.
     */
    List<IdNameProj> findByIsGdprRelevantAndStatus(final boolean isGdprRelevant, final ActiveStatus status);

    /**
     * Returns full projections including artifact bytes, but only for libraries whose artifact
     * column is not null.
     */
    List<LibraryProj> findByStatusAndArtifactIsNotNull(final ActiveStatus status);

    @Override
    default ResourceType getType() {
        return ResourceType.LIBRARY;
    }
}
