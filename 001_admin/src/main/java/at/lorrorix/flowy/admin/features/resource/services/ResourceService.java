/*
 * Runs the shared create, update and status-change flow for every resource type, with each
 * operation object supplying the type, request mapper, optional hooks and a history factory. Each
 * method picks the repository for the type from ResourceRepositoryFactory, keeps role links in
 * step through ResourceRoleService and writes an audit entry through HistoryService. Status
 * changes also push the saved entity into the cache service registered for that type, if any.
 */
package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.cache.services.CacheService;
import at.lorrorix.flowy.admin.components.ResourceRepositoryFactory;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.resource.models.operations.CreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.UpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.UpdateStatusOperation;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.cache.models.Cache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.repositories.ResourceRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class ResourceService {

  /*************************************| FIELDS |****************************************/

  private final ResourceRoleService resourceRoleService;
  private final HistoryService historyService;
  private final ResourceRepositoryFactory resourceRepositoryFactory;
  /**
   * Keyed by resource type; types without an entry have no cache to refresh.
   */
  private final Map<ResourceType, CacheService<? extends Cache>> cacheServices;

  /*************************************| PUBLIC |****************************************/

  public <R extends ResourceRequest, E extends ResourceEntity> FlowyId update(final UpdateOperation<R, E> operation) {

    // Datasource find
    final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());
    // An unknown id fails with HttpNotFoundException before any mapping or role change happens.
    final E resourceEntity = resourceRepository.findById(operation.getId())
        .orElseThrow(() -> new HttpNotFoundException(operation.getResourceType(), operation.getId()));

    // The check hook sees the stored state before the request is mapped onto it and can throw to
    // stop the update.
    if (operation.getCheckInstructions() != null) {
      operation.getCheckInstructions().accept(resourceEntity);
    }

    // Kept to compare after the flush: history is written only if modifiedOn changed or the roles
    // changed, so an update that changes neither leaves no EDIT entry.
    final var updatedOn = resourceEntity.getModifiedOn();

    // Map request to entity
    operation.getResourceMapper().map(operation.getRequest(), resourceEntity);
    // Role update runs before the flush; its result says whether relations changed and holds the
    // relations used in the history snapshot.
    final var resourceRelationUpdates = resourceRoleService.update(operation.getId(), operation.getResourceType(), operation.getRequest().getRoles());

    if (operation.getInstructions() != null) {
      operation.getInstructions().execute();
    }

    // Flushing before the comparison below makes the stored modifiedOn visible on the entity.
    resourceRepository.saveAndFlush(resourceEntity);

    // Audit log
    if (!resourceEntity.getModifiedOn().equals(updatedOn) || resourceRelationUpdates.isUpdated()) {

      historyService.save(
          HistoryAction.EDIT,
          operation.getHistoryFactory().create(resourceEntity, resourceRelationUpdates.getResourceRelations()),
          operation.getId(),
          operation.getResourceType(),
          resourceEntity.getName()
      );
    }

    return new FlowyId(resourceEntity.getId());
  }

  public <R extends ResourceRequest, E extends ResourceEntity> FlowyId create(final CreateOperation<R, E> operation) {

    // Map request to entity
    operation.getResourceMapper().map(operation.getRequest(), operation.getEntity());

    // Datasource create
    final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());
    // Saved before roles are inserted, because role rows and the history entry use the entity's
    // id.
    resourceRepository.save(operation.getEntity());

    final var resourceRoles = resourceRoleService.insert(operation.getEntity().getId(), operation.getResourceType(), operation.getRequest().getRoles());

    // Extra instructions run only after the entity and its roles are stored; unlike update, create
    // always writes history.
    if (operation.getInstructions() != null) {
      operation.getInstructions().execute();
    }

    // Audit log
    historyService.save(
        HistoryAction.CREATE,
        operation.getHistoryFactory().create(operation.getEntity(), resourceRoles),
        operation.getEntity().getId(),
        operation.getResourceType(),
        operation.getEntity().getName()
    );
    return new FlowyId(operation.getEntity().getId());
  }

  public <E extends ResourceStatusEntity> FlowyId updateStatus(@NonNull final UpdateStatusOperation<E> operation) {

    // Datasource find
    final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());
    final E resourceEntity = resourceRepository.findById(operation.getId())
        .orElseThrow(() -> new HttpNotFoundException(operation.getResourceType(), operation.getId()));

    // This hook runs before the predicate and can throw, for example to reject the request
    // outright.
    if (operation.getInstructions() != null) {
      operation.getInstructions().accept(resourceEntity);
    }

    // Update status
    if (operation.getCheckPredicate().test(resourceEntity)) {

      // Unlike update and create, roles here are looked up for the acting user.
      final var resourceRoles = resourceRoleService.findByUserIdAndResource(
          operation.getUserId(),
          operation.getId(),
          operation.getResourceType()
      );

      operation.getUpdateConsumer().accept(resourceEntity);

      // Datasource update
      resourceRepository.saveAndFlush(resourceEntity);

      // Refresh cache
      putCache(operation.getResourceType(), resourceEntity);

      // Audit
      historyService.save(
          operation.getHistoryAction(),
          operation.getHistoryFactory().create(resourceEntity, resourceRoles),
          operation.getId(),
          operation.getResourceType(),
          resourceEntity.getName()
      );
    }
    return new FlowyId(operation.getId());
  }

  /*************************************| PRIVATE |***************************************/
  private <E extends ResourceEntity> void putCache(@NonNull final ResourceType resourceType, @NonNull final E entity) {
    // Returns null for types without a registered cache service, which are then skipped.
    @SuppressWarnings("unchecked") var cacheService = (CacheService<?>) cacheServices.get(resourceType);

    if (cacheService != null) {
      cacheService.put(entity);
    }
  }
}
