/*
 * Declares custom queries over process step logs, each scoped to a user id: a paged search, a
 * count using the same filters, and failures aggregated within a date range.
 */
package at.lorrorix.flowy.admin.features.process_step_log;

import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepFailure;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLog;
import at.lorrorix.flowy.admin.features.process_step_log.requests.ProcessStepLogSearchRequest;

import java.time.OffsetDateTime;
import java.util.List;

interface CustomProcessStepLogRepository {

    List<ProcessStepLog> find(
        long userId,
        ProcessStepLogSearchRequest request
    );


    long count(
        long userId,
        ProcessStepLogSearchRequest request
    );


    List<ProcessStepFailure> findFailures(
        long userId,
        OffsetDateTime dateFrom,
        OffsetDateTime dateTill
    );

}
