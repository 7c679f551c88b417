/*
 * Internal job of type CLEAN_STORAGE that delegates to the storage repository's cleanup.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.core.repositories.StorageRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CleanStorageInternalJob implements InternalJob {

    private final StorageRepository storageRepository;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_STORAGE;
    }

    @Override
    public void execute() {
        // Unlike the cache file job, this call has no timestamp argument and the method has no
        // @Transactional annotation.
        storageRepository.cleanUp();
    }

}
