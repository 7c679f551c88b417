/*
 * Loads, with a JPA Criteria query, every active plugin that has both a size and a jar. The
 * results are projected straight into PluginSync objects rather than managed entities. The one
 * method builds the filter, then the constructor projection, and then runs the query through the
 * injected EntityManager.
 */
package at.lorrorix.flowy.processing.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.PluginEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.models.PluginSync;
import at.lorrorix.flowy.processing.repositories.custom.CustomPluginRepository;

import jakarta.persistence.EntityManager;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CustomPluginRepositoryImpl implements CustomPluginRepository {
    private final EntityManager entityManager;

    @Override
    public List<PluginSync> findActivePlugins() {
        final var cb = entityManager.getCriteriaBuilder();

        final var query = cb.createQuery(PluginSync.class);
        final var plugin = query.from(PluginEntity.class);

        // The three predicates are combined with AND, so an active plugin that lacks a size or a
        // jar is left out.
        query.where(
                cb.equal(plugin.get(ResourceStatusEntity_.status), ActiveStatus.ACTIVE),
                cb.isNotNull(plugin.get(PluginEntity_.size)),
                cb.isNotNull(plugin.get(PluginEntity_.jar))
        );

        // The argument order must match a PluginSync constructor that takes name, status, size,
        // jar and modification time, in that order.
        query.select(
                cb.construct(
                        PluginSync.class,
                        plugin.get(ResourceEntity_.name),
                        plugin.get(ResourceStatusEntity_.status),
                        plugin.get(PluginEntity_.size),
                        plugin.get(PluginEntity_.jar),
                        plugin.get(UpdatableEntity_.modifiedOn)
                )
        );

        // When no plugin matches, the result is an empty list, not null.
        return entityManager.createQuery(query).getResultList();
    }

}
