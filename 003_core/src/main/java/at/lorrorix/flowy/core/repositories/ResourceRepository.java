/*
 * Common name and id lookups shared by the named resource repositories, built from Spring Data
 * derived queries. Subinterfaces override getType to report their ResourceType.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface ResourceRepository<T extends ResourceEntity> extends BaseRepository<T> {

    List<T> findByNameIn(final Set<String> name);

    boolean existsByName(final String name);

    Optional<T> findByName(final String name);

    /**
     * Ids and names for the given names, sorted by ascending id; names with no match are skipped.
     */
    List<IdNameProj> findIdsByNameInOrderByIdAsc(final Set<String> names);

    Optional<IdNameProj> findNameById(final long id);

    Optional<IdProj> findIdByName(final String name);

    List<IdProj> findIdsByNameIn(final Set<String> name);

    /**
     * Throws unless overridden, so calling getType on a repository that does not override it fails
     * at runtime with IllegalStateException.
     */
    default ResourceType getType() {
        throw new IllegalStateException("Unknown type for ResourceRepository");
    }
}
