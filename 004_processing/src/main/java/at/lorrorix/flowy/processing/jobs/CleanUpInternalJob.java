/*
 * Internal job of type CLEAN_UP that deletes completed records of event processing in repeated
 * batches. The batch size comes from the processing global settings.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CleanUpInternalJob implements InternalJob {

    private final EventProcessingRepository eventProcessingRepository;

    private final ProcessingGlobalSettingManager globalSettingManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_UP;
    }

    @Override
    public void execute() {
        long affectedRows;
        // Taken once so all batches share one cutoff, even when the loop runs for a long time.
        final LocalDateTime now = LocalDateTime.now();
        // Requires the processing settings to be loaded, because getValues() is dereferenced
        // without a check.
        final int batchSize = globalSettingManager.getValues().getProcessExecution().getCleanUpBatchSize();

        // Delete in batches until a batch comes back smaller than requested
        do {
            // With a batch size of 1000, a first batch of 1000 rows leads to another call, and a
            // batch of 0 rows ends the loop.
            affectedRows = eventProcessingRepository.deleteCompleted(batchSize, now);
        } while (affectedRows == batchSize);
    }

}
