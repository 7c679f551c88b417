package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.models.StorageValueWrapper;
import at.lorrorix.flowy.core.repositories.StorageRepository;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class StorageService {

    private final StorageRepository storageRepository;

    public Object get(final String key, final long processId) {
        // Entries whose expireOn is not after now count as absent; entries without expireOn never
        // expire. Missing keys, expired keys and stored null values all yield null.
        return storageRepository.findByKeyAndProcessIdAndExpireOnGreaterThan(key, processId, OffsetDateTime.now())
                .or(() -> storageRepository.findByKeyAndProcessId(key, processId).filter(s -> s.getExpireOn() == null))
                .map(s -> s.getValueWrapper().getValue())
                .orElse(null);
    }

    public void upsert(final String key, final Object value, final OffsetDateTime expiredOn, final long processId) {
        storageRepository.upsert(key, new StorageValueWrapper(value), expiredOn, processId);
    }

}
