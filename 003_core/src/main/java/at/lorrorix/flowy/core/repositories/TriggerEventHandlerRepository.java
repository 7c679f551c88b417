/*
 * Queries event-handler triggers, which own a process and can listen to other processes through
 * link rows. The queries find handlers tied to a process either way, list the active handlers
 * matched to an instance id, and tag rows with TRIGGER_EVENT_HANDLER.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerEventHandlerEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.ResourceIdNameProj;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;

public interface TriggerEventHandlerRepository extends ResourceRepository<TriggerEventHandlerEntity> {

  /**
   * A handler matches when it owns process ?1 or has a link to it; rows come one per join result,
   * so a handler that owns the process and has two links appears twice.
   */
  @Query(
      """
      select new at.lorrorix.flowy.core.models.ResourceIdName(teh.id, teh.name, at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_EVENT_HANDLER)
      from TriggerEventHandlerEntity teh
               left join TriggerEventHandlerListenProcessEntity tehlp on teh.id = tehlp.triggerEventHandler.id
      where tehlp.listenProcess.id = ?1 or teh.process.id = ?1
      """)
  List<ResourceIdName> findIdsByProcessIdListenProcessId(long processId);

  /**
   * Applies the same rule as the other trigger kinds: active status, a process, no instance rows
   * or one for ?1, and an id outside excludeIds; the graph also fetches the listen links.
   */
  @EntityGraph(
      attributePaths = {
        "instances",
        "triggerEventHandlerListenProcesses"
      })
  @Query(
      """
      select teh
      from TriggerEventHandlerEntity teh
               left join TriggerInstanceEntity ti on teh.id = ti.triggerId
               join ProcessEntity p on p.id = teh.process.id
      where teh.status = 'ACTIVE'
        and (ti.instanceId = ?1 or ti.id is null)
        and teh.id not in ?2""")
  List<TriggerEventHandlerEntity> findActiveByInstanceIdAndNotInId(
      String instanceId, Set<?> excludeIds);

  /**
   * Handlers that listen to the process, with their resource type as text.
   */
  @Query(
      """
      select teh.id as id, teh.name as name, 'TRIGGER_EVENT_HANDLER' as type
      from TriggerEventHandlerListenProcessEntity tehlp
               join tehlp.triggerEventHandler teh
      where tehlp.listenProcess.id = ?1
      """)
  List<ResourceIdNameProj> findIdsByListenProcessId(long processId);

  @Override
  default ResourceType getType() {
    return ResourceType.TRIGGER_EVENT_HANDLER;
  }
}
