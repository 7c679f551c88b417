/*
 * Reads the processes an event handler listens to, joining each link to its process so that a row
 * carries the link id, the process id and the process name.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerEventHandlerListenProcessEntity;
import at.lorrorix.flowy.core.projections.IdProcessIdProcessNameProj;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface TriggerEventHandlerListenProcessRepository
    extends BaseRepository<TriggerEventHandlerListenProcessEntity> {
  /**
   * The inner join keeps only links whose process row exists, and a handler with no links gives an
   * empty list.
   */
  @Query(
      """
      select tehlp.id as id, p.id as processId, p.name as processName
      from TriggerEventHandlerListenProcessEntity tehlp
          join ProcessEntity p on tehlp.listenProcess.id = p.id
      where tehlp.triggerEventHandler.id = ?1""")
  List<IdProcessIdProcessNameProj> findByTriggerEventHandlerId(long triggerEventHandlerId);
}
