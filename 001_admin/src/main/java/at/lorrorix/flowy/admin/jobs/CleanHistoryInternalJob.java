/*
 * Internal job CLEAN_HISTORY purges history entries older than the configured history TTL. It
 * calls the repository repeatedly, up to the configured batch size each time, all within one
 * transaction.
 */
package at.lorrorix.flowy.admin.jobs;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.history.HistoryAdminRepository;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class CleanHistoryInternalJob implements InternalJob {
    private final HistoryAdminRepository historyRepository;
    private final AdminGlobalSettingManager globalSettingManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_HISTORY;
    }

    @Transactional
    @Override
    public void execute() {
        // The cutoff is the current epoch millisecond minus the TTL. With a TTL of 86400000 ms,
        // the cutoff is exactly one day before now. It is computed once, so every batch in this
        // run uses the same cutoff.
        var date = new Date(new Date().getTime() - globalSettingManager.getValues().getHistory().getTtlInMSec());
        var batchSize = globalSettingManager.getValues().getHistory().getCleanUpBatchSize();
        int affectedRows;
        // delete in batches until a batch comes back smaller than the batch size
        do {
            // Worked example: with a batch size of 1000 and 2500 matching rows, the calls return
            // 1000, 1000 and 500, and the loop stops after the third call.
            affectedRows = historyRepository.deleteHistories(date, batchSize);
        } while (affectedRows == batchSize);
    }
}
