/*
 * Role lookups by a set of names, a set of ids or a single name, combined with custom role
 * queries.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.repositories.custom.CustomRoleRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface RoleRepository extends BaseRepository<RoleEntity>, CustomRoleRepository {

    /**
     * Returns a Set, so roles come back in no particular order; names with no role are skipped.
     */
    Set<RoleEntity> findByNameIn(final Set<String> names);

    List<RoleEntity> findByIdIn(final Set<Long> ids);

    Optional<RoleEntity> findByName(final String name);
}
