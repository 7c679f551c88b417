package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import java.time.Duration;
import java.util.function.Supplier;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Helpers of the trigger tests (same shared context as every processing test): short polling for
 * what the started application does in the background.
 */
abstract class TriggerTestSupport extends ProcessingIntegrationTest {

    protected static <T> T await(final Duration timeout, final Supplier<T> value) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeout.toMillis();
        T result = value.get();
        while (result == null || Boolean.FALSE.equals(result)) {
            assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(end);
            Thread.sleep(100);
            result = value.get();
        }
        return result;
    }

    protected String eventStatus(final long eventId) {
        return jdbc.queryForObject("select status from event where id = ?", String.class, eventId);
    }

    protected long insertEvent(final long processId, final String type, final String status, final String input) {
        return jdbc.queryForObject("""
                insert into event (process_id, type, status, input, priority, created_on, modified_on)
                values (?, ?, ?, ?::json, 64, now(), now()) returning id""", Long.class, processId, type, status, input);
    }

    /**
     * Trigger rows left active would be loaded again by every later start of the test database.
     */
    protected void deleteTrigger(final String mapName, final long triggerId) {
        hazelcastInstance.getMap(mapName).remove(triggerId);
        jdbc.update("delete from trigger where id = ?", triggerId);
    }
}
