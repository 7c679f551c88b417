/*
 * Spring Data repository for plugin entities with two extra lookups. One resolves an id from an
 * exact plugin name. The other loads a plugin by id as a PluginFull view; both return an empty
 * Optional when nothing matches.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.features.plugin.models.PluginFull;
import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface PluginAdminRepository extends BaseRepository<PluginEntity> {
	@Query("select id from PluginEntity where name = ?1")
	Optional<Long> findIdByName(String name);

	Optional<PluginFull> findPluginById(long id);
}
