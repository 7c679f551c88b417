/*
 * Spring Data repository for entities, adding typed lookups, the user-scoped permission search
 * from the custom fragment, and queries that tie entities to credentials. The credential link is
 * stored as a name on the entity, so each credential query resolves the id through a subquery or a
 * join on ProcessCredentialEntity.name.
 */
package at.lorrorix.flowy.admin.features.entity.repositories;

import at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ResourceRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface EntityRepository extends ResourceRepository<FlowyEntity>, CustomEntityRepository {

  /**
   * Loads relations with their targets, and usages with their entities together, so generation
   * needs no lazy loads. The credential is held by name.
   */
  @EntityGraph(attributePaths = {"relations.relation", "usages.entity"})
  Optional<FlowyEntity> findForGenerationById(long id);

  /**
   * Fixed resource kind that ResourceRepository asks this repository for.
   */
  @Override
  default ResourceType getType() {
    return ResourceType.ENTITY;
  }

  /**
   * Lists entities whose stored credential name equals the name of the credential with this id; an
   * unknown id makes the subquery empty and yields no rows.
   */
  @Query("select e.id as id, e.name as name from FlowyEntity e where e.credentialName = (select pc.name from ProcessCredentialEntity pc where pc.id = ?1)")
  List<IdNameProj> findByCredentialId(long credentialId);

  /**
   * Bulk JPQL update: it runs in the database without changing entities already loaded in the
   * persistence context, and stamps modifiedOn on each cleared row.
   */
  @Modifying
  @Query("update FlowyEntity set credentialName = null, modifiedOn = current_timestamp where credentialName = (select pc.name from ProcessCredentialEntity pc where pc.id = ?1)")
  void clearCredential(long credentialId);

  List<IdNameProj> findByIsGdprRelevantAndStatus(boolean isGdprRelevant, ActiveStatus status);

  /**
   * Fetches usages and relations in the same query as the entity, but not their targets.
   */
  @EntityGraph(attributePaths = {"usages", "relations"})
  Optional<FlowyEntity> findWithUsagesAndRelationsById(long id);

  FlowyEntity getReferenceByName(String name);

  /**
   * Collects processes, REST triggers, messaging triggers and validation rules tied to the entity
   * by id, or for three kinds also by name from the matching list; those three skip system
   * resources, and UNION drops duplicate rows.
   */
  @Query(
      """
  select new at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName(p.id, p.name, 'PROCESS')
  from ProcessEntity p
  where (p.entity.id = ?1 or p.name in ?2) and p.isSystem = false
  union
  select new at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName(tr.id, tr.name, 'TRIGGER_REST')
  from TriggerRestEntity tr
  where (tr.entity.id = ?1 or tr.name in ?3) and tr.isSystem = false
  union
  select new at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName(tm.id, tm.name, 'TRIGGER_MESSAGING')
  from TriggerMessagingEntity tm
  where tm.entity.id = ?1
  union
  select new at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName(vr.id, vr.name, 'VALIDATION_RULE')
  from ValidationRuleEntity vr
  where (vr.entity.id = ?1 or vr.name in ?4) and vr.isSystem = false
""")
  List<EntityResourceIdName> findResources(
      long entityId,
      List<String> processNames,
      List<String> triggerRestNames,
      List<String> validationRuleNames);

  Optional<IdProj> findIdByName(String name);

  /**
   * Same graph as findForGenerationById.
   */
  @EntityGraph(attributePaths = {"relations.relation", "usages.entity"})
  Optional<FlowyEntity> findForGenerationByName(String name);

  /**
   * Resolves the entity's credential id by joining on the stored name; empty when the entity has
   * no credential name or no credential carries that name.
   */
  @Query("select pc.id as id from FlowyEntity e join ProcessCredentialEntity pc on pc.name = e.credentialName where e.id = ?1")
  Optional<IdProj> findCredentialIdById(long id);
}
