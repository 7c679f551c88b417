/*
 * Checks the internal background jobs against the database. Scheduled jobs are observed through
 * their internal_job rows. The clean-up, fix-execution-state and plugin-sync jobs are injected and
 * called directly through execute() after SQL has prepared their input rows. Events are inserted
 * raw with insertEvent, and their timestamps are then shifted with interval arithmetic to put each
 * row before or after a job's cut-off.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;
import at.lorrorix.flowy.processing.components.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class InternalJobsTest extends ProcessingIntegrationTest {

    @Autowired
    private CleanUpInternalJob cleanUpInternalJob;

    @Autowired
    private FixExecutionStateInternalJob fixExecutionStateInternalJob;

    @Autowired
    private PluginsSyncInternalJob pluginsSyncInternalJob;

    @Autowired
    private PluginManager pluginManager;

    /**
     * Checks the condition first, so it returns at once if the condition already holds. Otherwise
     * it polls every 100 ms and fails the assertion once the deadline has passed.
     */
    private void await(final Duration timeout, final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(end);
            Thread.sleep(100);
        }
    }

    private long insertEvent(final long processId, final String type, final String status, final String input) {
        // The input text is cast with ::json, priority is fixed at 64, and returning id hands back
        // the new key.
        return jdbc.queryForObject("""
                insert into event (process_id, type, status, input, priority, created_on, modified_on)
                values (?, ?, ?, ?::json, 64, now(), now()) returning id""", Long.class, processId, type, status, input);
    }

    @Test
    void scheduledJobsRunOnTheirDelays() throws Exception {
        final OffsetDateTime start = OffsetDateTime.now();
        // PROCESS_EVENTS every 100 ms, CONNECTIONS_SYNC every 5 s (processing global settings)
        await(Duration.ofSeconds(15), () -> {
            // Waits until the query counts exactly 2 rows of the two job types that finished after
            // the test started.
            final Long count = jdbc.queryForObject(
                    "select count(*) from internal_job where type in ('PROCESS_EVENTS', 'CONNECTIONS_SYNC') and finished > ?",
                    Long.class, start);
            return count == 2;
        });
    }

    @Test
    void newEventIsFetchedAndExecuted() throws Exception {
        // The single step copies $.value into $.copy, which makes the output easy to check.
        final long processId = createProcess(unique("queued"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"copy","type":"SET_VARIABLES","properties":{"set":{"$.copy":"$.value"}}}]}""");
        // The event is inserted as NEW with value 21 and without any trigger, so only the
        // scheduled fetching can run it.
        final long eventId = insertEvent(processId, "PROCESS_ASYNC", "NEW", "{\"value\":21}");

        await(Duration.ofSeconds(15), () -> "SUCCESSFUL".equals(jdbc.queryForObject("select status from event where id = ?", String.class, eventId)));
        // ->> returns text, so the copied 21 is compared as "21".
        assertThat(jdbc.queryForObject("select output->>'copy' from event where id = ?", String.class, eventId)).isEqualTo("21");
        // The process was just created, so one run gives a daily execution count of 1.
        assertThat(jdbc.queryForObject("select count from process_daily_execution where process_id = ?", Long.class, processId)).isEqualTo(1);
    }

    @Test
    void cleanUpDeletesCompletedEventsOlderThanTheProcessLogsTtl() {
        final long processId = createProcess(unique("clean"), ActiveStatus.INACTIVE, 60000, """
                {"steps":[{"id":1,"name":"log","type":"LOG","properties":{"message":"x"}}]}""");
        // A TTL of 60000 ms is one minute, so events backdated by an hour are past it.
        jdbc.update("update process set logs_ttl_in_msec = 60000 where id = ?", processId);
        final long oldDone = insertEvent(processId, "CRON", "SUCCESSFUL", null);
        final long oldFailed = insertEvent(processId, "CRON", "FAILED", null);
        final long newDone = insertEvent(processId, "CRON", "SUCCESSFUL", null);
        // Only oldDone and oldFailed are moved an hour back. The expected result is that oldDone
        // is deleted, oldFailed stays because it did not succeed, and newDone stays because it is
        // within the TTL.
        jdbc.update("update event set created_on = now() - interval '1 hour' where id in (?, ?)", oldDone, oldFailed);

        cleanUpInternalJob.execute();

        assertThat(jdbc.queryForList("select id from event where process_id = ? order by id", Long.class, processId))
                .containsExactly(oldFailed, newDone);
    }

    @Test
    void fixExecutionStateFailsEventsStuckInProgress() {
        final long processId = createProcess(unique("stuck"), ActiveStatus.INACTIVE, 60000, """
                {"steps":[{"id":1,"name":"log","type":"LOG","properties":{"message":"x"}}]}""");
        final long stuck = insertEvent(processId, "CRON", "IN_PROGRESS", null);
        final long running = insertEvent(processId, "CRON", "IN_PROGRESS", null);
        // Both events are IN_PROGRESS, but only stuck has a should_finish_by in the past.
        jdbc.update("update event set should_finish_by = now() - interval '1 minute' where id = ?", stuck);
        jdbc.update("update event set should_finish_by = now() + interval '1 hour' where id = ?", running);

        fixExecutionStateInternalJob.execute();

        // The overdue event is failed with StuckEventException, while the one whose deadline is an
        // hour away stays IN_PROGRESS.
        assertThat(jdbc.queryForMap("select status, exception_name from event where id = ?", stuck))
                .containsEntry("status", "FAILED").containsEntry("exception_name", "StuckEventException");
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, running)).isEqualTo("IN_PROGRESS");
    }

    @Test
    void fixExecutionStateReturnsOnlyEventsFetchedLongerThanTheTtlToNew() {
        final long processId = createProcess(unique("fetched"), ActiveStatus.INACTIVE, 60000, """
                {"steps":[{"id":1,"name":"log","type":"LOG","properties":{"message":"x"}}]}""");
        final long stale = insertEvent(processId, "CRON", "FETCHED", null);
        final long recent = insertEvent(processId, "CRON", "FETCHED", null);
        // fetched-TTL of the processing global settings: 5 minutes
        jdbc.update("update event set modified_on = now() - interval '1 hour' where id = ?", stale);
        // One minute is inside the five-minute fetched TTL, so this row must stay untouched.
        jdbc.update("update event set modified_on = now() - interval '1 minute' where id = ?", recent);

        fixExecutionStateInternalJob.execute();

        // A modified_on within the last 30 seconds shows the job rewrote the stale row.
        assertThat(jdbc.queryForObject("select modified_on > now() - interval '30 seconds' from event where id = ?", Boolean.class, stale)).isTrue();
        // The recent row keeps FETCHED and its old timestamp.
        assertThat(jdbc.queryForMap("select status, modified_on < now() - interval '30 seconds' as untouched from event where id = ?", recent))
                .containsEntry("status", "FETCHED").containsEntry("untouched", true);
    }

    @Test
    void pluginsSyncWritesActivePluginJarsAndRemovesOthers() throws Exception {
        final String name = unique("plugin");
        // Seven bytes are stored as the jar, and the size column below is set to the same 7.
        final byte[] jar = {0x50, 0x4b, 0x03, 0x04, 1, 2, 3};
        jdbc.update("""
                insert into plugin (name, status, jar, class_name, filename, size, created_on, modified_on)
                values (?, 'ACTIVE', ?, 'test.Plugin', 'p.jar', 7, now(), now())""", name, jar);
        // The job is expected to write the jar into the plugins directory as the plugin name plus
        // .jar.
        final Path file = Path.of(pluginManager.getPluginsDir(), name + ".jar");

        pluginsSyncInternalJob.execute();
        assertThat(file).exists();
        // The file content must match the stored jar byte for byte.
        assertThat(Files.readAllBytes(file)).isEqualTo(jar);

        // Setting INACTIVE and bumping modified_on makes the next sync remove the file.
        jdbc.update("update plugin set status = 'INACTIVE', modified_on = now() where name = ?", name);
        pluginsSyncInternalJob.execute();
        assertThat(file).doesNotExist();
    }
}
