/*
 * Serves global text translations from the Hazelcast map "text-translation-cache", keyed by
 * translation id. init fills the map with the translations the repository returns for the ids not
 * yet cached. get filters the cached values by language, and reads from the database instead when
 * the cluster has no data member to hold the map. get never writes to the map, so the map only has
 * content once init or other writers have run.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.repositories.TextTranslationRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.NoDataMemberInClusterException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class GlobalTextTranslationCacheCoreService {
    private final HazelcastInstance hazelcastInstance;
    private final TextTranslationRepository textTranslationRepository;

    public void init() {
        final var cache = hazelcastInstance.<Long, TextTranslationCache>getMap("text-translation-cache");

        // The cached key set goes to the repository so the query can skip entries already present;
        // each returned row is put under its id, replacing any existing entry.
        final var textTranslations = textTranslationRepository.findGlobalByIdNotIn(cache.keySet());
        textTranslations.forEach(textTranslation ->
                cache.put(
                        textTranslation.getId(),
                        new TextTranslationCache(
                                textTranslation.getId(),
                                textTranslation.getModifiedOn(),
                                textTranslation.getName(),
                                textTranslation.getLanguage(),
                                textTranslation.getText()
                        )
                )
        );
    }

    @NonNull
    public List<TextTranslationCache> get(
            final String locale,
            @NonNull final String defaultLocale
    ) {
        // The equality check avoids Set.of(x, x), which throws for duplicate elements, and the
        // null check avoids Set.of(null), which throws too; locale "de" with default "en" gives
        // {de, en}, while null or "en" gives {en}.
        final var languages = locale == null || defaultLocale.equals(locale)
                ? Set.of(defaultLocale)
                : Set.of(locale, defaultLocale);

        try {
            return hazelcastInstance.<Long, TextTranslationCache>getMap("text-translation-cache")
                    .values()
                    .stream()
                    .map(TextTranslationCache.class::cast)
                    .filter(translation -> languages.contains(translation.getLanguage()))
                    .collect(Collectors.toList());
        } catch (final NoDataMemberInClusterException e) {
            // No data member in the cluster: read straight from the database
            return textTranslationRepository.findByTemplateIsNullAndLanguageIn(languages)
                    .stream()
                    .map(tt -> new TextTranslationCache(
                            tt.getId(),
                            tt.getModifiedOn(),
                            tt.getName(),
                            tt.getLanguage(),
                            tt.getText()
                    ))
                    .collect(Collectors.toList());
        }
    }
}
