/*
 * Routes entity persistence operations for an entity id or credential to the backend registered
 * for the credential's type. Operations that also create or change system resources open a
 * one-phase Hazelcast transaction next to the Spring transaction. They do the resource work in it,
 * commit only after the backend call succeeds, and roll back and rethrow on any exception.
 * Credential lookups accept only ACTIVE credentials and turn a miss into a 400 error.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.models.EntityPersistenceResult;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceEntity;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFromPersistenceRequest;
import at.lorrorix.flowy.admin.features.entity.requests.PersistenceNameRequest;
import at.lorrorix.flowy.admin.features.entity.services.EntityService;
import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.CannotAcquireLockException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class PersistenceContext {

  private final EntityFinder entityFinder;
  private final ProcessCredentialRepository processCredentialRepository;
  private final EntityService entityService;
  private final EntityRepository entityRepository;
  private final SystemResourceService systemResourceService;
  private final HazelcastInstance hazelcastInstance;

  /**
   * Must hold an entry for every credential type in use. Map.get returns null for an absent type,
   * and the chained call then fails.
   */
  private final Map<ProcessCredentialType, EntityPersistence> persistence;

  /**
   * Read-only check with no transaction; it needs an active entity.
   */
  public EntityPersistenceResult validate(final long id) {
    var entity = entityFinder.findActiveEntity(id);
    return this.persistence.get(entityFinder.getCredential(entity).getType()).validate(entity);
  }

  /**
   * The Hazelcast transaction starts before the entity lookup, so a failed lookup still rolls it
   * back. System resources are written first and the backend generates second. Committing only
   * after both succeed keeps resources from outliving a failed generation. The rethrow lets the
   * surrounding Spring transaction see the failure as well.
   */
  @Transactional
  public EntityPersistenceResult generate(final long id) {
    var options = new TransactionOptions().setTransactionType(TransactionOptions.TransactionType.ONE_PHASE);
    TransactionContext context = hazelcastInstance.newTransactionContext(options);
    context.beginTransaction();
    try {
      var entity = entityFinder.findActiveEntity(id);
      systemResourceService.generate(entity, context);
      var result = this.persistence.get(entityFinder.getCredential(entity).getType()).generate(entity);
      context.commitTransaction();
      return result;
    } catch (Exception e) {
      context.rollbackTransaction();
      throw e;
    }
  }

  @Transactional
  public EntityPersistenceResult validateUpdate(final long id) {
    var entity = entityFinder.findActiveEntity(id);
    return this.persistence.get(entityFinder.getCredential(entity).getType()).validateUpdate(entity);
  }

  /**
   * Same pattern as generate, but system resources are updated rather than created before the
   * backend applies the change.
   */
  @Transactional
  public EntityPersistenceResult executeUpdate(final long id) {
    var options = new TransactionOptions().setTransactionType(TransactionOptions.TransactionType.ONE_PHASE);
    TransactionContext context = hazelcastInstance.newTransactionContext(options);
    context.beginTransaction();
    try {
      var entity = entityFinder.findActiveEntity(id);
      systemResourceService.update(entity, context);
      var result = this.persistence.get(entityFinder.getCredential(entity).getType()).executeUpdate(entity);
      context.commitTransaction();
      return result;
    } catch (Exception e) {
      context.rollbackTransaction();
      throw e;
    }
  }

  /**
   * Unlike generate and update, this uses findEntity rather than findActiveEntity. System
   * resources are removed first. An optimistic lock failure there is reported as resources already
   * deleted, and a lock that cannot be acquired as resources in use. Either way the backend delete
   * is not reached.
   */
  @Transactional
  public List<String> delete(final long id) {
    var entity = entityFinder.findEntity(id);
    try {
      systemResourceService.delete(entity.getId());
    } catch (ObjectOptimisticLockingFailureException e) {
      throw new HttpBadRequestException("Persistence's resource(s) already deleted.");
    } catch (CannotAcquireLockException e) {
      throw new HttpBadRequestException("Persistence's resources are currently in use.");
    }
    // Clears every field's old name so the backend delete receives no pending rename information.
    entity.getFields().forEach(f -> f.setOldName(null));
    return this.persistence.get(entityFinder.getCredential(entity).getType()).delete(entity);
  }

  public PersistenceEntity getEntitiesFromPersistence(final PersistenceNameRequest request, final long userId) {
    var credential = getActiveCredential(request.getCredentialId());
    return this.persistence.get(credential.getType())
        .getPersistenceEntity(request.getPersistenceName(), credential, userId);
  }

  /**
   * Fails fast if an entity already uses the persistence name. The backend turns the external
   * structure into an EntityRequest, and the entity and its roles are created before the Hazelcast
   * transaction opens. If resource generation then fails, the rethrown exception lets the Spring
   * transaction undo the entity creation.
   */
  @Transactional
  public ResourceStatus generateEntityFromPersistence(
      final EntityFromPersistenceRequest request,
      final long userId
  ) {
    if (entityRepository.existsByName(request.getPersistenceName())) {
      throw new HttpBadRequestException("Entity with name %s already exists".formatted(request.getPersistenceName()));
    }
    var credential = getActiveCredential(request.getCredentialId());
    var entityRequest = persistence.get(credential.getType()).getEntityRequest(request, credential);
    var entityAndRoles = entityService.createFromPersistence(entityRequest, userId);

    var options = new TransactionOptions().setTransactionType(TransactionOptions.TransactionType.ONE_PHASE);
    TransactionContext context = hazelcastInstance.newTransactionContext(options);
    context.beginTransaction();
    try {
      systemResourceService.generate(entityAndRoles.entity(), context);
      context.commitTransaction();
    } catch (Exception e) {
      context.rollbackTransaction();
      throw e;
    }
    return new ResourceStatus(entityAndRoles.entity(), entityAndRoles.roles());
  }

  /**
   * An id that is unknown or points to an inactive credential gives a 400 error that includes the
   * id.
   */
  private ProcessCredentialEntity getActiveCredential(final long credentialId) {
    return processCredentialRepository.findByIdAndStatus(credentialId, ActiveStatus.ACTIVE)
        .orElseThrow(() -> new HttpBadRequestException("Credential #%s was not found".formatted(credentialId)));
  }
}
