/*
 * Stores byte content as cache file records and reads them back by an id embedded in free text.
 * createCacheFile fills an entity, optionally links a process, guesses a content type from the
 * name and saves the record. getCacheFile parses the id with getIdFromPattern and looks the record
 * up, returning null for every miss.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.entities.CacheFileEntity;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.repositories.CacheFileRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CacheFileService {
    private final CacheFileRepository cacheFileRepository;
    private final ProcessRepository processRepository;

    @NonNull
    public CacheFile createCacheFile(
            @Nullable final Long processStepLogId,
            @Nullable final Long processId,
            @Nullable final String name,
            final byte[] file
    ) {
        final var cacheFileEntity = new CacheFileEntity();

        cacheFileEntity.setName(name);
        cacheFileEntity.setFile(file);
        cacheFileEntity.setProcessStepLogId(processStepLogId);

        if (processId != null) {
            // Only a lazy reference to the process is attached, so the process row is not loaded
            // here.
            cacheFileEntity.setProcess(processRepository.getReferenceById(processId));
        }

        if (name != null) {
            // Without a name, no content type is set.
            setContentType(name, cacheFileEntity);
        }

        // Flushed immediately so the insert runs within this call, before the entity is wrapped in
        // a CacheFile.
        cacheFileRepository.saveAndFlush(cacheFileEntity);

        return new CacheFile(cacheFileEntity);
    }

    @Nullable
    public CacheFile getCacheFile(@NonNull final String pattern) {
        final var id = getIdFromPattern(pattern);

        if (id == null) {
            return null;
        }

        return cacheFileRepository
                .findById(id)
                .map(CacheFile::new)
                .orElse(null);
    }

    private void setContentType(@NonNull final String name, @NonNull final CacheFileEntity cacheFileEntity) {
        try {
            // probeContentType returns null when it cannot determine a type, so the content type
            // can stay null even without an IOException.
            cacheFileEntity.setContentType(Files.probeContentType(Paths.get(name)));
        } catch (final IOException e) {
            cacheFileEntity.setContentType(null);
        }
    }

    // Extracts the numeric id from text like "ID: 123"; null if absent or not a valid long
    @Nullable
    private Long getIdFromPattern(@NonNull final String pattern) {
        // Only the first match counts: "ID: 7, ID: 9" gives 7, and "ID:42" also matches because
        // the whitespace is optional.
        final var pat = Pattern.compile("ID:\\s*(\\d+)");
        final var matcher = pat.matcher(pattern);

        try {
            if (!matcher.find()) {
                return null;
            }
            return Long.parseLong(matcher.group(1));
        } catch (final Exception e) {
            return null;
        }
    }

}
