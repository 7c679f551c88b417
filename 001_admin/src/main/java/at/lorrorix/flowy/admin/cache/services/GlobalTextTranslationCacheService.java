/*
 * Mirrors global text translations into the Hazelcast "text-translation-cache" map keyed by
 * translation id, and registers as the CacheService for GLOBAL_TRANSLATION.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class GlobalTextTranslationCacheService implements CacheService<TextTranslationCache> {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void put(@NonNull final TextTranslationCache cache) {
        final IMap<Long, TextTranslationCache> textTranslations = hazelcastInstance.getMap("text-translation-cache");
        // A put with an existing id overwrites the previous entry.
        textTranslations.put(cache.getId(), cache);
    }

    @Override
    public void put(@NonNull final ResourceEntity resourceEntity) {
        final var textTranslationEntity = (TextTranslationEntity) resourceEntity;
        put(new TextTranslationCache(
                textTranslationEntity.getId(),
                textTranslationEntity.getModifiedOn(),
                textTranslationEntity.getName(),
                textTranslationEntity.getLanguage(),
                textTranslationEntity.getText()
        ));
    }

    @Override
    public void delete(final long textTranslationId) {
        // IMap.delete discards the old value instead of returning it; deleting an absent id
        // changes nothing.
        final IMap<Long, TextTranslationCache> textTranslations = hazelcastInstance.getMap("text-translation-cache");
        textTranslations.delete(textTranslationId);
    }

    @Override
    public ResourceType getType() {
        // This value is the key under which ResourceCacheServicesConfig registers this service.
        return ResourceType.GLOBAL_TRANSLATION;
    }

}
