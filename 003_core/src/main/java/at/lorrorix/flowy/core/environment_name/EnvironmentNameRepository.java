/*
 * Data access for environment names that adds one query picking a random row.
 */
package at.lorrorix.flowy.core.environment_name;

import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface EnvironmentNameRepository extends BaseRepository<EnvironmentNameEntity> {

    /**
     * Orders the rows by the database RANDOM function and keeps the first, so calls can return
     * different names; the Optional is empty when the table has no rows.
     */
    @Query("select en from EnvironmentNameEntity en order by function('RANDOM') limit 1")
    Optional<EnvironmentNameEntity> findRandomName();

}
