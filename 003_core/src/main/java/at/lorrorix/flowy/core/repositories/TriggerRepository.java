package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerEntity;
import at.lorrorix.flowy.core.projections.ResourceIdNameProj;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TriggerRepository extends BaseRepository<TriggerEntity> {

  /**
   * With a primitive return, a missing or duplicate name throws instead of returning a value.
   */
  @Query("select id from TriggerEntity where name = ?1")
  long findIdByName(String name);

  /**
   * Triggers of every kind that run the process, with their resource type as text.
   */
  @Query(
      value = """
      select id, name, 'TRIGGER_REST' as type from trigger_rest where process_id = ?1
      union all
      select id, name, 'TRIGGER_CRON' as type from trigger_cron where process_id = ?1
      union all
      select id, name, 'TRIGGER_MESSAGING' as type from trigger_messaging where process_id = ?1
      union all
      select id, name, 'TRIGGER_EVENT_HANDLER' as type from trigger_event_handler where process_id = ?1
      """,
      nativeQuery = true)
  List<ResourceIdNameProj> findIdsByProcessId(long processId);

  /**
   * Detaches the process from triggers of every kind; the triggers stay.
   */
  @Modifying
  @Query(
      value = """
      with r as (update trigger_rest set process_id = null where process_id = ?1),
           c as (update trigger_cron set process_id = null where process_id = ?1),
           m as (update trigger_messaging set process_id = null where process_id = ?1)
      update trigger_event_handler set process_id = null where process_id = ?1
      """,
      nativeQuery = true)
  void unsetProcess(long processId);
}
