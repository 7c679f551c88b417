/*
 * Indexes every ResourceRepository bean by the ResourceType it reports, so callers can fetch the
 * repository for a given type.
 */
package at.lorrorix.flowy.admin.components;

import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.repositories.ResourceRepository;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public final class ResourceRepositoryFactory {

    private final Map<ResourceType, ResourceRepository<? extends ResourceEntity>> repositories;

    public ResourceRepositoryFactory(final List<ResourceRepository<? extends ResourceEntity>> repositories) {
        this.repositories = new EnumMap<>(ResourceType.class);

        // If two repositories report the same type, the later one in the list replaces the
        // earlier.
        repositories.forEach(repository -> this.repositories.put(repository.getType(), repository));
    }

    @SuppressWarnings("unchecked")
    public <E extends ResourceEntity> ResourceRepository<E> getRepository(final ResourceType resourceType) {
        // Unchecked cast returns null for a type with no repository; a wrong E only fails later at
        // use.
        return (ResourceRepository<E>) repositories.get(resourceType);
    }

}
