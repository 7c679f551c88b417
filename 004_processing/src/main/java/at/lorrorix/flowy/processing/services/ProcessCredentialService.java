/*
 * Manages process credentials in the database and keeps a cache copy in step with changes. enable
 * and disable flip the status of a credential found by name. create and update persist the entity
 * together with its role permissions and a history entry. enable, disable and create always finish
 * with putInCache, while update calls it only when something changed. The class-level transaction
 * covers each public method, so the repository, role and history writes of one call commit or roll
 * back together.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.history.services.HistoryCoreService;
import at.lorrorix.flowy.core.models.ProcessCredential;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.processing.exceptions.ProcessCredentialNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class ProcessCredentialService {
    private final ProcessCredentialRepository processCredentialRepository;
    private final ProcessCredentialCacheService processCredentialCacheService;

    private final ResourceRoleService resourceRoleService;
    private final HistoryCoreService historyCoreService;

    public void enable(final String credentialName) {
        // An unknown name throws ProcessCredentialNotFoundException before anything changes.
        final var processCredentialEntity = processCredentialRepository.findByName(credentialName).orElseThrow(() -> new ProcessCredentialNotFoundException(credentialName));
        // There is no explicit save: the loaded entity is managed, so the status change is written
        // when the transaction flushes.
        processCredentialEntity.setStatus(ActiveStatus.ACTIVE);
        // The cache is updated directly, before the transaction commits.
        putInCache(processCredentialEntity);
    }

    public void disable(final String credentialName) {
        final var processCredentialEntity = processCredentialRepository.findByName(credentialName).orElseThrow(() -> new ProcessCredentialNotFoundException(credentialName));
        processCredentialEntity.setStatus(ActiveStatus.INACTIVE);
        putInCache(processCredentialEntity);
    }

    public Optional<ProcessCredentialEntity> findByName(final String name) {
        return processCredentialRepository.findByName(name);
    }

    public void create(final ProcessCredentialEntity entity, final List<RoleIdPermission> roleIdPermissions, final long userId) {
        // Saved first so the generated id exists for the role rows, the history entry and the
        // cache entry.
        processCredentialRepository.save(entity);

        // The returned role relations are stored in the history snapshot together with the entity.
        final var resourceRoles = resourceRoleService.insert(entity.getId(), ResourceType.PROCESS_CREDENTIAL, roleIdPermissions);

        final var resource = new ProcessCredential(entity, resourceRoles);
        historyCoreService.save(HistoryAction.CREATE, resource, entity.getId(), ResourceType.PROCESS_CREDENTIAL, entity.getName(), userId);

        putInCache(entity);
    }

    public void update(final ProcessCredentialEntity entity, final List<RoleIdPermission> roleIdPermissions, final long userId) {
        // Captured before the save and compared with the saved copy's afterwards to tell whether
        // the entity itself changed (the entity here is detached, so the save returns the copy).
        final var updatedOn = entity.getModifiedOn();

        final var saved = processCredentialRepository.saveAndFlush(entity);

        // Role changes are reported through isUpdated, so an edit that only changes permissions
        // still counts as a change.
        final var resourceRoles = resourceRoleService.update(entity.getId(), ResourceType.PROCESS_CREDENTIAL, roleIdPermissions);

        final var resource = new ProcessCredential(saved, resourceRoles.getResourceRelations());

        // For example, an unchanged entity with unchanged roles keeps the same modification time
        // and reports isUpdated as false, so neither the history nor the cache is touched.
        if (!saved.getModifiedOn().equals(updatedOn) || resourceRoles.isUpdated()) {
            historyCoreService.save(HistoryAction.EDIT, resource, entity.getId(), ResourceType.PROCESS_CREDENTIAL, entity.getName(), userId);

            // The cache receives the saved copy returned by the repository, not the detached
            // argument.
            putInCache(saved);
        }
    }


    private void putInCache(@NonNull final ProcessCredentialEntity entity) {
        // Copies the status, type, values and encrypted fields unchanged, so readers of the cache
        // see the same data as the entity.
        processCredentialCacheService.put(
                new ProcessCredentialCache(
                        entity.getId(),
                        entity.getModifiedOn(),
                        entity.getName(),
                        entity.getStatus(),
                        entity.getType(),
                        entity.getValues(),
                        entity.getEncryptedFields()
                )
        );
    }

}
