/*
 * Queries messaging triggers, which hold their credential by name rather than by id. Credential-id
 * queries resolve the name through a scalar subquery; if no credential has that id, the subquery
 * is null and no trigger matches. The repository also lists GDPR-relevant triggers by status, the
 * active triggers per instance id and the triggers of a process.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TriggerMessagingRepository extends ResourceRepository<TriggerMessagingEntity> {

  /**
   * In this derived query the word Triggers is ignored, so it matches credentialName equal to the
   * argument and reads only the id and name.
   */
  List<IdNameProj> findTriggersByCredentialName(String credentialName);

  /**
   * Triggers that use the credential with this id (they hold it by name).
   */
  @Query("""
      select tm.id as id, tm.name as name
      from TriggerMessagingEntity tm
      where tm.credentialName = (select pc.name from ProcessCredentialEntity pc where pc.id = ?1)""")
  List<IdNameProj> findTriggersByCredentialId(long credentialId);

  /**
   * Unlinks the credential with this id from every trigger using it and bumps modifiedOn.
   */
  @Modifying
  @Query("""
      update TriggerMessagingEntity tm
      set tm.credentialName = null, tm.modifiedOn = current_timestamp
      where tm.credentialName = (select pc.name from ProcessCredentialEntity pc where pc.id = ?1)""")
  void clearCredential(long credentialId);

  List<IdNameProj> findByIsGdprRelevantAndStatus(boolean isGdprRelevant, ActiveStatus activeStatus);

  /**
   * Returns active triggers that have a process and either no instance rows or one for ?1, minus
   * excludeIds; the graph fetches the instances in the same query.
   */
  @EntityGraph(attributePaths = "instances")
  @Query(
      """
      select tm
      from TriggerMessagingEntity tm
               left join TriggerInstanceEntity ti on tm.id = ti.triggerId
               join ProcessEntity p on p.id = tm.process.id
      where tm.status = 'ACTIVE'
        and (ti.instanceId = ?1 or ti.id is null)
        and tm.id not in ?2""")
  List<TriggerMessagingEntity> findActiveByInstanceIdAndNotInId(
      String instanceId, Set<?> excludeIds);

  /**
   * The constructor expression builds one ResourceIdName per trigger of the process, typed
   * TRIGGER_MESSAGING.
   */
  @Query(
      """
      select new at.lorrorix.flowy.core.models.ResourceIdName(id, name, at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_MESSAGING)
      from TriggerMessagingEntity
      where process.id = ?1
      """)
  List<ResourceIdName> findIdsByProcessId(long processId);

  @Override
  default ResourceType getType() {
    return ResourceType.TRIGGER_MESSAGING;
  }
}
