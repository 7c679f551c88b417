/*
 * Counts trigger executions per trigger and day, with an upsert that creates or increments the
 * day's row and a derived delete of a trigger's rows.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerDailyExecutionEntity;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface TriggerDailyExecutionRepository
    extends BaseRepository<TriggerDailyExecutionEntity> {

  void deleteByTriggerId(long triggerId);

  /**
   * This is a PostgreSQL upsert: the first call of a day inserts count 1 and later calls that day
   * add one, so three calls give 3 and the next day starts again at 1.
   */
  @Modifying
  @Transactional
  @Query(
      value =
          """
      insert into trigger_daily_execution (trigger_id, day, count, modified_on)
      values (:triggerId, current_date, 1, current_timestamp)
      on conflict (trigger_id, day)
      do update set count = trigger_daily_execution.count + 1, modified_on = current_timestamp""",
      nativeQuery = true)
  void increaseCount(long triggerId);
}
