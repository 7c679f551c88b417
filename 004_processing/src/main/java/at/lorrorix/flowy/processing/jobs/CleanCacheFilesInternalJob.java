/*
 * Internal job of type CLEAN_CACHE_FILES that runs the cache file repository's cleanup inside a
 * transaction, with the current time as its argument.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.core.repositories.CacheFileRepository;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CleanCacheFilesInternalJob implements InternalJob {

    private final CacheFileRepository cacheFileRepository;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_CACHE_FILES;
    }

    @Override
    @Transactional
    public void execute() {
        // The timestamp is taken once per run and handed to the repository, and the repository
        // alone decides which cache files are cleaned.
        cacheFileRepository.cleanUp(OffsetDateTime.now());
    }

}
