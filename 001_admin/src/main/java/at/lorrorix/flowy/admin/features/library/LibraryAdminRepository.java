/*
 * Spring Data lookups for libraries by name or id that return projections or single columns
 * instead of whole entities.
 */
package at.lorrorix.flowy.admin.features.library;

import at.lorrorix.flowy.admin.features.library.models.LibraryFull;
import at.lorrorix.flowy.admin.features.library.requests.LibraryIdType;
import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface LibraryAdminRepository extends BaseRepository<LibraryEntity> {
    /**
     * Derived query on name that returns a LibraryIdType projection.
     */
    Optional<LibraryIdType> findIdByName(String name);

    /**
     * Fetches only the type column; empty when no library has the id.
     */
    @Query("select type from LibraryEntity where id = ?1")
    Optional<LibraryType> findTypeById(long id);

    Optional<LibraryFull> findLibraryById(long id);
}
