package at.lorrorix.flowy.processing.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.cache.services.ProcessCredentialCoreCacheService;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Adds filtered lookups over the credential cache. Each lookup goes through the single-name get of
 * the core service, which per its contract loads from the DB on a miss.
 */
@Service
public final class ProcessCredentialCacheService extends ProcessCredentialCoreCacheService {

    public ProcessCredentialCacheService(@NonNull final ProcessCredentialRepository processCredentialRepository,
                                         @NonNull final HazelcastInstance hazelcastInstance) {
        super(processCredentialRepository, hazelcastInstance);
    }

    /**
     * Get {@link ProcessCredentialCache} list from cache by name and status. If the cache not exist, it will be retrieved from DB and put into cache.
     * If the cache not exist in DB either, return empty list.
     *
     * @param names  {@link Set} of {@link String}, not null
     * @param status {@link ActiveStatus}
     * @return {@link List} of {@link ProcessCredentialCache} not null
     */
    @NonNull
    public List<ProcessCredentialCache> getByNameInAndStatus(@NonNull final Set<String> names,
                                                             @NonNull final ActiveStatus status) {
        // There is one lookup per name. Unknown names and credentials with another status are left
        // out, so an empty set or no match gives an empty list. Order follows the set's iteration
        // order.
        final var result = new ArrayList<ProcessCredentialCache>();

        names.forEach(
                name -> this.get(name).ifPresent(cache -> {
                    if (status.equals(cache.getStatus())) {
                        result.add(cache);
                    }
                })
        );

        return result;
    }

    /**
     * Get {@link ProcessCredentialCache} from cache by name and type. If the cache not exist, it will be retrieved from DB and put into cache.
     * If the cache not exist in DB either, return empty option.
     *
     * @param name  {@link String}, not null
     * @param types {@link Set} of {@link ProcessCredentialType}, not null
     * @return {@link Optional} of {@link ProcessCredentialCache} not null
     */
    @NonNull
    public Optional<ProcessCredentialCache> getByNameAndTypeIn(@NonNull final String name,
                                                               @NonNull final Set<ProcessCredentialType> types) {
        final Optional<ProcessCredentialCache> result = super.get(name);

        if (result.isPresent()) {
            // A credential of another type is reported as empty, the same as a missing one.
            if (!types.contains(result.get().getType())) {
                return Optional.empty();
            }
        }

        return result;
    }

    /**
     * Put {@link ProcessCredentialCache} into cache.
     *
     * @param cache {@link ProcessCredentialCache}, not null
     */
    public void put(@NonNull final ProcessCredentialCache cache) {
        // Writes the entry by ID and the name-to-ID mapping. Nothing here removes an older name
        // mapping, so after a rename the old name still points at this ID.
        hazelcastInstance.getMap("process-credential-cache").put(cache.getId(), cache);
        hazelcastInstance.getMap("process-credential-name-cache").put(cache.getName(), cache.getId());
    }

}
