/*
 * Computes the deadline for an event: the current time plus the process's maximum processing time,
 * capped by the global setting when one is set.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class EventHelper {

    private final ProcessingGlobalSettingManager globalSettingManager;

    public OffsetDateTime getShouldFinishBy(final int processMaxProcessingDuration) {
        final Integer globalMaxProcessingDuration = globalSettingManager.getValues().getMaxProcessingDurationInMSec();
        // The smaller limit wins: with a process limit of 60000 ms and a global one of 30000 ms,
        // the deadline is 30 seconds from now. A null global setting leaves the process limit as
        // it is.
        final int maxProcessingDuration = globalMaxProcessingDuration != null
                ? Math.min(processMaxProcessingDuration, globalMaxProcessingDuration)
                : processMaxProcessingDuration;
        return OffsetDateTime.now().plus(maxProcessingDuration, ChronoUnit.MILLIS);
    }
}
