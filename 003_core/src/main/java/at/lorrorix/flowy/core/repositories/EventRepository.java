/*
 * Counts events of a trigger that are still open for a given condition and time, read from the
 * event's JSON input.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.EventEntity;

import org.springframework.data.jpa.repository.Query;

public interface EventRepository extends BaseRepository<EventEntity> {

    /**
     * Counts only NEW, IN_PROGRESS and INTERRUPT_REQUEST events. Both JSON fields are compared as
     * text, so callers must pass them exactly as they are stored. A result above zero means a
     * matching event is still open.
     */
    @Query("""
            select count(e.id)
            from EventEntity e
            where e.triggerId = ?1
              and e.status in (
              at.lorrorix.flowy.core.enums.EventStatus.NEW,
              at.lorrorix.flowy.core.enums.EventStatus.IN_PROGRESS,
              at.lorrorix.flowy.core.enums.EventStatus.INTERRUPT_REQUEST
              )
              and json_extract_path_text(e.input, 'triggerCondition') = ?2
              and json_extract_path_text(e.input, 'triggerTime') = ?3""")
    int countCurrentEvents(
            final long triggerId,
            final String triggerCondition,
            final String triggerTime
    );
}
