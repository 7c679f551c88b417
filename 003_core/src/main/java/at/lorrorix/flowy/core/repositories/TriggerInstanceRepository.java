/*
 * Stores which instance ids a trigger is bound to, with a lookup, an existence check and a delete
 * by trigger id.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TriggerInstanceRepository extends BaseRepository<TriggerInstanceEntity> {

  List<TriggerInstanceEntity> findByTriggerId(long triggerId);

  /**
   * Runs as one bulk delete statement that bypasses the persistence context, so instance entities
   * already loaded are not updated.
   */
  @Modifying
  @Query("delete from TriggerInstanceEntity t where t.triggerId = ?1")
  void deleteByTriggerId(long triggerId);

  boolean existsByTriggerIdAndInstanceId(long triggerId, String instanceId);
}
