/*
 * Process credential lookups by type, system flag, status and id sets, plus a cache loader.
 * findNotInProcesses builds ProcessCredentialCache objects inside the query, so callers get cache
 * entries without loading entities.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.ProcessCredentialProj;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface ProcessCredentialRepository extends ResourceRepository<ProcessCredentialEntity> {

    /**
     * Optional single result: if more than one credential matches the type, system flag and
     * status, Spring Data throws instead of picking one.
     */
    Optional<ProcessCredentialEntity> findByTypeAndIsSystemAndStatus(
            final ProcessCredentialType type, final Boolean isSystem,
            final ActiveStatus status
    );

    /**
     * Empty when the id exists but the credential has a different type.
     */
    Optional<ProcessCredentialEntity> findByIdAndType(final long id, final ProcessCredentialType type);

    Optional<ProcessCredentialEntity> findByNameAndTypeIn(final String name, final List<ProcessCredentialType> type);

    /**
     * Matches the id only if its type is one of the given types.
     */
    Optional<ProcessCredentialEntity> findByIdAndTypeIn(final long id, final List<ProcessCredentialType> type);

    /**
     * Ids whose credential has a different status are skipped without error.
     */
    List<ProcessCredentialProj> findByIdInAndStatus(final Set<Long> ids, final ActiveStatus status);

    /**
     * Ids and names of credentials with the given GDPR flag and status.
     */
    List<IdNameProj> findByIsGdprRelevantAndStatus(final boolean isGdprRelevant, final ActiveStatus status);

    Optional<ProcessCredentialEntity> findByIdAndStatus(final long id, final ActiveStatus status);

    /**
     * Redeclared from ResourceRepository; returns the id and name for the given id.
     */
    @Override
    Optional<IdNameProj> findNameById(final long id);

    /**
     * Reads every credential whose id is outside the given set, including its values and encrypted
     * field list, straight into cache objects. The set is typed Set<?> but is compared against
     * pc.id.
     */
    @Query("""
            select new at.lorrorix.flowy.core.cache.models.ProcessCredentialCache(
                        pc.id, pc.modifiedOn, pc.name, pc.status, pc.type, pc.values, pc.encryptedFields
            )
            from ProcessCredentialEntity pc
            where pc.id not in ?1""")
    List<ProcessCredentialCache> findNotInProcesses(final Set<?> ids);

    @Override
    default ResourceType getType() {
        return ResourceType.PROCESS_CREDENTIAL;
    }
}
