/*
 * Internal job of type FIX_EXECUTION_STATE that, in one transaction, asks the event processing
 * repository to repair fetched, in-progress and interrupted events. Only the repair of fetched
 * events takes a cutoff, and that cutoff comes from the fetchedTtlInMSec processing setting.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class FixExecutionStateInternalJob implements InternalJob {

    private final EventProcessingRepository eventProcessingRepository;

    private final ProcessingGlobalSettingManager globalSettingManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.FIX_EXECUTION_STATE;
    }

    @Override
    @Transactional
    public void execute() {
        // Cutoff is now minus fetchedTtlInMSec; e.g. 30000 puts it 30 seconds back.
        final OffsetDateTime modifiedOn = OffsetDateTime.now().minus(
            globalSettingManager.getValues().getProcessExecution().getFetchedTtlInMSec(), ChronoUnit.MILLIS);

        // Only this repair receives the cutoff, and the next two calls take no arguments.
        eventProcessingRepository.fixFetchedEvents(modifiedOn);
        // When execute is called through the Spring proxy, a runtime exception in any of the three
        // repairs rolls all of them back together.
        eventProcessingRepository.fixInProgressEvents();
        eventProcessingRepository.fixInterruptEvents();
    }

}
