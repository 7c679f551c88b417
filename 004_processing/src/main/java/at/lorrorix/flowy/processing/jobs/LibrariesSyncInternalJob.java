/*
 * Internal job of type LIBRARIES_SYNC that delegates each run to the library manager's sync.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.components.LibraryManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LibrariesSyncInternalJob implements InternalJob {

    private final LibraryManager libraryManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.LIBRARIES_SYNC;
    }

    @Override
    public void execute() {
        // Runs on the caller's thread, so any exception from sync reaches the job runner.
        libraryManager.sync();
    }

}
