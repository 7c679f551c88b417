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
   * Triggers of every kind that run the process. Each kind's table inherits "trigger", so the
   * parent table sees them all; the type is the name of the row's table, e.g. TRIGGER_REST.
   */
  @Query(
      value = """
      select t.id as id, t.name as name, upper(cast(cast(t.tableoid as regclass) as text)) as type
      from trigger t
      where t.process_id = ?1
      """,
      nativeQuery = true)
  List<ResourceIdNameProj> findIdsByProcessId(long processId);

  /**
   * Detaches the process from triggers of every kind (through the parent table); the triggers
   * stay.
   */
  @Modifying
  @Query(value = "update trigger set process_id = null where process_id = ?1", nativeQuery = true)
  void unsetProcess(long processId);
}
