/*
 * Reads cron triggers: a locking lookup by id, GDPR-relevant triggers by status, the active
 * triggers matched to an instance id, and the triggers of a process as id-name rows tagged
 * TRIGGER_CRON.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerCronEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

public interface TriggerCronRepository extends ResourceRepository<TriggerCronEntity> {
  /**
   * Takes a pessimistic write lock on the row, held until the transaction ends, with the lock
   * timeout set by the hint; query derivation ignores the WithLock part of the name.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @QueryHints({@QueryHint(name = "jakarta.persistence.lock.timeout", value = "-2")})
  Optional<TriggerCronEntity> findWithLockById(long id);

  List<IdNameProj> findByIsGdprRelevantAndStatus(boolean isGdprRelevant, ActiveStatus activeStatus);

  /**
   * Returns active triggers that have a process and either no instance rows or one for ?1, minus
   * excludeIds. For example, a trigger with instances "a" and "b" is returned for "a" but not for
   * "c", and a trigger with no instances is returned for any id.
   */
  @EntityGraph(attributePaths = "instances")
  @Query(
      """
      select tc
      from TriggerCronEntity tc
               left join TriggerInstanceEntity ti on tc.id = ti.triggerId
               join ProcessEntity p on p.id = tc.process.id
      where tc.status = 'ACTIVE'
        and (ti.instanceId = ?1 or ti.id is null)
        and tc.id not in ?2""")
  List<TriggerCronEntity> findActiveByInstanceIdAndNotInId(
      String instanceId, Set<?> excludeIds);

  @Query(
      """
      select new at.lorrorix.flowy.core.models.ResourceIdName(id, name, at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_CRON)
      from TriggerCronEntity
      where process.id = ?1
      """)
  List<ResourceIdName> findIdsByProcessId(long processId);

  @Override
  default ResourceType getType() {
    return ResourceType.TRIGGER_CRON;
  }
}
