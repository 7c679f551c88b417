/*
 * Checks how cron triggers turn into CRON events. Each test first inserts a process and a
 * trigger_cron row, then puts a matching entry into the Hazelcast map that the scheduler watches;
 * the events that result are counted or polled in the event table. Changing the cache entry's
 * status or expression reschedules the trigger, and calling EventCoreService.createCronEvent runs
 * a trigger at once without any schedule. Each test removes its triggers in finally, so schedules
 * do not leak into later tests.
 */
package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.exceptions.TriggerProcessMissingException;
import at.lorrorix.flowy.core.services.EventCoreService;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Cron triggers: a trigger_cron row and its "trigger-cron-cache" entry (as admin writes them) are
 * scheduled by CronTriggerManager; each tick creates a CRON event that PROCESS_EVENTS runs.
 */
class CronTriggerTest extends TriggerTestSupport {

    /**
     * The Hazelcast map name that the trigger entries are written into.
     */
    private static final String CACHE = "trigger-cron-cache";

    @Autowired
    private EventCoreService eventCoreService;

    /**
     * Returns the generated trigger id. A null processId gives a trigger with no process, which
     * the execute-now test needs.
     */
    private long createCronTrigger(final Long processId, final String condition) {
        return jdbc.queryForObject("""
                insert into trigger_cron (name, status, process_id, trigger_condition, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?, now(), now()) returning id""", Long.class, unique("cron"), processId, condition);
    }

    /**
     * Builds the cache entry for a trigger. Only the id, status, process id and cron expression
     * change between calls, so re-putting it under the same key is how a test changes the live
     * schedule.
     */
    private TriggerCronCache cache(final long id, final Long processId, final ActiveStatus status, final String condition) {
        return new TriggerCronCache(id, OffsetDateTime.now(), "cron-" + id, status, null, processId, (short) 64, Set.of(), condition);
    }

    /**
     * Counts only CRON events of the given trigger, which is the measure every test uses to see
     * whether the schedule fired.
     */
    private long cronEvents(final long triggerId) {
        return jdbc.queryForObject("select count(*) from event where trigger_id = ? and type = 'CRON'", Long.class, triggerId);
    }

    @Test
    void scheduledTriggerRunsItsProcessEverySecondUntilDisabled() throws Exception {
        final long processId = createProcess(unique("ticking"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"tick","type":"UUID","properties":{"targetObject":"$.tick"}}]}""");
        // A six-field expression with every field a wildcard, so it matches every second.
        final long triggerId = createCronTrigger(processId, "* * * * * *");
        try {
            // Putting the active entry is what starts the schedule; the database row alone is not
            // enough.
            hazelcastInstance.getMap(CACHE).put(triggerId, cache(triggerId, processId, ActiveStatus.ACTIVE, "* * * * * *"));

            // The query yields null until a successful CRON event exists, so this waits up to ten
            // seconds for the first completed tick.
            final Long eventId = await(Duration.ofSeconds(10), () -> jdbc.query(
                    "select id from event where trigger_id = ? and type = 'CRON' and status = 'SUCCESSFUL' limit 1",
                    rs -> rs.next() ? rs.getLong(1) : null, triggerId));
            final String input = jdbc.queryForObject("select input::text from event where id = ?", String.class, eventId);
            // The event input records the expression that fired and the time it fired.
            assertThat(input).contains("\"triggerCondition\":\"* * * * * *\"").contains("triggerTime");

            // an inactive entry stops the schedule
            hazelcastInstance.getMap(CACHE).put(triggerId, cache(triggerId, processId, ActiveStatus.INACTIVE, "* * * * * *"));
            // Waiting a bit over a second lets a tick that was already under way be recorded
            // before the baseline count is taken.
            Thread.sleep(1200);
            final long afterDisable = cronEvents(triggerId);
            // This window is longer than one second, so a schedule still running every second
            // would add at least one event and fail the check.
            Thread.sleep(1500);
            assertThat(cronEvents(triggerId)).isEqualTo(afterDisable);
        } finally {
            deleteTrigger(CACHE, triggerId);
        }
    }

    @Test
    void executeNowRunsTheProcessAndNeedsAProcess() throws Exception {
        final long processId = createProcess(unique("yearly"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"tick","type":"UUID","properties":{"targetObject":"$.tick"}}]}""");
        final long triggerId = createCronTrigger(processId, "0 0 0 1 1 *");
        final long orphanId = createCronTrigger(null, "0 0 0 1 1 *");
        try {
            // the "execute now" path of admin's cron trigger service
            final long eventId = eventCoreService.createCronEvent(triggerId).orElseThrow();
            await(Duration.ofSeconds(10), () -> "SUCCESSFUL".equals(eventStatus(eventId)));
            // once that run is over, executing again runs the process again
            final long againId = eventCoreService.createCronEvent(triggerId).orElseThrow();
            await(Duration.ofSeconds(10), () -> "SUCCESSFUL".equals(eventStatus(againId)));
            // The yearly expression does not fire during the test, so exactly two events means
            // both came from the two manual runs.
            assertThat(cronEvents(triggerId)).isEqualTo(2);

            // A trigger without a process cannot be executed, and the call throws rather than
            // creating an event.
            assertThatThrownBy(() -> eventCoreService.createCronEvent(orphanId)).isInstanceOf(TriggerProcessMissingException.class);
        } finally {
            deleteTrigger(CACHE, triggerId);
            deleteTrigger(CACHE, orphanId);
        }
    }
    @Test
    void expressionChangedAndChangedBackFollowsTheLastChange() throws Exception {
        final long processId = createProcess(unique("rescheduled"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"tick","type":"UUID","properties":{"targetObject":"$.tick"}}]}""");
        final long triggerId = createCronTrigger(processId, "0 0 0 1 1 *");
        try {
            // yearly -> every second -> yearly again: the every-second schedule must end
            hazelcastInstance.getMap(CACHE).put(triggerId, cache(triggerId, processId, ActiveStatus.ACTIVE, "0 0 0 1 1 *"));
            hazelcastInstance.getMap(CACHE).put(triggerId, cache(triggerId, processId, ActiveStatus.ACTIVE, "* * * * * *"));
            hazelcastInstance.getMap(CACHE).put(triggerId, cache(triggerId, processId, ActiveStatus.ACTIVE, "0 0 0 1 1 *"));
            // Gives any tick fired from the short-lived schedule time to be recorded before the
            // baseline count.
            Thread.sleep(1500);
            final long settled = cronEvents(triggerId);
            // A window of two and a half seconds would collect at least two events if the
            // every-second schedule were still active.
            Thread.sleep(2500);
            assertThat(cronEvents(triggerId)).isEqualTo(settled);
        } finally {
            deleteTrigger(CACHE, triggerId);
        }
    }
}
