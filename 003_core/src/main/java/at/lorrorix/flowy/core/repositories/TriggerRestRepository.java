/*
 * Queries REST triggers, which are matched by url and method. It clears the entity reference of
 * triggers that point to a given entity, matches urls against a regex, and lists the active
 * triggers per instance id and the triggers per process tagged TRIGGER_REST.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TriggerRestRepository extends ResourceRepository<TriggerRestEntity> {

  /**
   * Because it returns an Optional, more than one matching row makes Spring Data throw rather than
   * pick one.
   */
  Optional<TriggerRestEntity> findByUrlAndMethod(
      String url, RequestMethodType requestMethodTypeName);

  List<IdNameProj> findByIsGdprRelevantAndStatus(boolean isGdprRelevant, ActiveStatus activeStatus);

  /**
   * This bulk update sets modifiedOn in the statement itself; it bypasses the persistence context,
   * so entities already loaded keep the old reference.
   */
  @Modifying
  @Query("update TriggerRestEntity set entity = null, modifiedOn = current_timestamp where entity.id = ?1")
  void removeEntityId(long entityId);

  List<IdProj> findIdByEntityIdAndIsSystem(long entityId, boolean isSystem);

  /**
   * PostgreSQL ~* is a case-insensitive regex match of the stored url against urlRegex; the method
   * is compared as text, so methodType must match the stored spelling.
   */
  @Query(
      value = "select id, name from trigger_rest where url ~* ?1 and method = ?2",
      nativeQuery = true)
  List<IdNameProj> findByUrlRegexAndMethod(String urlRegex, String methodType);

  /**
   * Applies the same rule as the other triggers: active, with a process, no instance rows or one
   * for ?1, and an id outside excludeIds.
   */
  @EntityGraph(attributePaths = "instances")
  @Query(
      """
      select tr
      from TriggerRestEntity tr
               left join TriggerInstanceEntity ti on tr.id = ti.triggerId
               join ProcessEntity p on p.id = tr.process.id
      where tr.status = 'ACTIVE'
        and (ti.instanceId = ?1 or ti.id is null)
        and tr.id not in ?2""")
  List<TriggerRestEntity> findActiveByInstanceIdAndNotInId(
      String instanceId, Set<?> excludeIds);

  List<TriggerRestEntity> findAllByNameIn(Set<String> names);

  @Query(
      """
      select new at.lorrorix.flowy.core.models.ResourceIdName(id, name, at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_REST)
      from TriggerRestEntity
      where process.id = ?1
      """)
  List<ResourceIdName> findIdsByProcessId(long processId);

  @Override
  default ResourceType getType() {
    return ResourceType.TRIGGER_REST;
  }
}
