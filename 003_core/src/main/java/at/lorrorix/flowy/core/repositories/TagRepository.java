/*
 * Tag lookups on the nameCi field, built directly on the Spring Data interfaces rather than on
 * BaseRepository.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TagEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TagRepository extends JpaRepository<TagEntity, Long>, JpaSpecificationExecutor<TagEntity> {

    /**
     * True if a tag with this nameCi exists.
     */
    boolean existsByNameCi(final String name);

    Optional<TagEntity> findByNameCi(final String name);

    /**
     * Returns all tags whose nameCi is among the given names; names with no tag are skipped.
     */
    List<TagEntity> findAllByNameCiIn(final Collection<String> names);
}
