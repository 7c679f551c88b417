package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerEntity;

import org.springframework.data.jpa.repository.Query;

public interface TriggerRepository extends BaseRepository<TriggerEntity> {

  /**
   * With a primitive return, a missing or duplicate name throws instead of returning a value.
   */
  @Query("select id from TriggerEntity where name = ?1")
  long findIdByName(String name);
}
