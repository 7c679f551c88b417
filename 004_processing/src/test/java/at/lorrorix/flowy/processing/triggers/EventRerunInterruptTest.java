package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Re-run and interrupt as admin asks for them: a re-run is a NEW RERUN_EVENT event with the old
 * input; an interrupt sets running events of a process to INTERRUPT_REQUEST, which the running
 * process sees before its next step.
 */
class EventRerunInterruptTest extends TriggerTestSupport {

    @Test
    void rerunEventRunsTheProcessAgainWithTheOldInput() throws Exception {
        final long processId = createProcess(unique("rerun"), ActiveStatus.ACTIVE, 60000, """
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"double","type":"GROOVY","properties":{"set":{"$.doubled":"$.value * 2"}}}]}""");
        // without "value" the script fails
        final long failedId = insertEvent(processId, "PROCESS_ASYNC", "NEW", "{}");
        await(Duration.ofSeconds(10), () -> "FAILED".equals(eventStatus(failedId)));

        // admin's EventService.rerunEventById: a new event of the same process with the old input
        // (here a corrected one)
        final long rerunId = insertEvent(processId, "RERUN_EVENT", "NEW", "{\"value\":7}");
        await(Duration.ofSeconds(10), () -> "SUCCESSFUL".equals(eventStatus(rerunId)));
        assertThat(jdbc.queryForObject("select count(*) from event where process_id = ?", Long.class, processId)).isEqualTo(2);
    }

    @Test
    void interruptRequestStopsARunningProcessBeforeItsNextStep() throws Exception {
        final StringBuilder steps = new StringBuilder("{\"scriptEngine\":\"GROOVY\",\"steps\":[");
        for (int i = 1; i <= 20; i++) {
            steps.append(i > 1 ? "," : "").append("""
                    {"id":%d,"name":"wait %d","type":"GROOVY","properties":{"set":{"$.step%d":"Thread.sleep(200); return true"}}}""".formatted(i, i, i));
        }
        final long processId = createProcess(unique("long"), ActiveStatus.ACTIVE, 60000, steps.append("]}").toString());
        final long eventId = insertEvent(processId, "PROCESS_ASYNC", "NEW", "{}");
        await(Duration.ofSeconds(10), () -> "IN_PROGRESS".equals(eventStatus(eventId)));

        // admin's EventAdminRepository.setInterruptRequestStatus(processId)
        jdbc.update("""
                update event set status = 'INTERRUPT_REQUEST', modified_on = now()
                where process_id = ? and status in ('IN_PROGRESS', 'ON_HOLD')""", processId);

        await(Duration.ofSeconds(3), () -> "INTERRUPT_ACKNOWLEDGED".equals(eventStatus(eventId)));
        assertThat(jdbc.queryForObject("select exception_name from event where id = ?", String.class, eventId))
                .isEqualTo("InterruptProcessException");
    }
}
