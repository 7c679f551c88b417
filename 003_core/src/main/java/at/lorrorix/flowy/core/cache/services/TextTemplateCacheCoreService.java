/*
 * Caches text templates with their translations in the Hazelcast map "text-template-cache", keyed
 * by template name, plus "text-template-name-cache" mapping id back to name. init loads the
 * templates whose names are not cached yet. get returns the cached template, or loads, stores and
 * returns it. When Hazelcast reports no data member in the cluster, get reads from the repository
 * and returns a copy that is not cached. init and prepareTextTemplateCache build the same
 * TextTemplateCache shape, so a change to its fields needs both updated.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TextTemplateCache;
import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.repositories.TextTemplateRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.NoDataMemberInClusterException;

import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TextTemplateCacheCoreService {
    private final TextTemplateRepository textTemplateRepository;
    private final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<String, TextTemplateCache>getMap("text-template-cache");
        final var nameCache = hazelcastInstance.<Long, String>getMap("text-template-name-cache");

        // Here the existing key set holds names, not ids, so the exclusion is by name.
        final var textTemplates = textTemplateRepository.findWithTranslationsByNameNotIn(cache.keySet());
        textTemplates.forEach(textTemplate -> {
            // This map runs from id to name, the reverse direction of the name maps used for
            // processes and credentials.
            nameCache.put(textTemplate.getId(), textTemplate.getName());
            cache.put(
                    textTemplate.getName(),
                    new TextTemplateCache(
                            textTemplate.getId(),
                            textTemplate.getModifiedOn(),
                            textTemplate.getName(),
                            textTemplate.getEngine(),
                            textTemplate.getType(),
                            textTemplate.getBody(),
                            textTemplate.getTranslations().stream()
                                    .map(tt -> new TextTranslationCache(
                                            tt.getId(),
                                            tt.getModifiedOn(),
                                            tt.getName(),
                                            tt.getLanguage(),
                                            tt.getText()
                                    ))
                                    .collect(Collectors.toList()),
                            textTemplate.getVariableConfigs()
                    )
            );
        });
    }

    @NonNull
    public Optional<TextTemplateCache> get(@NonNull final String textTemplateName) {
        // The try covers the map read, the repository query and both puts, so an exception raised
        // at any of them leads to the fallback, which runs the query again.
        try {
            final var cache = hazelcastInstance.<String, TextTemplateCache>getMap("text-template-cache");
            final var result = cache.get(textTemplateName);
            if (result != null) {
                return Optional.of(result);
            }

            final var textTemplateOptional = textTemplateRepository.findWithTranslationsByName(textTemplateName);
            if (textTemplateOptional.isEmpty()) {
                return Optional.empty();
            }

            final var textTemplateCache = prepareTextTemplateCache(textTemplateOptional.get());
            // Stored under the entity's name; the reverse id-to-name entry is written only after
            // this put.
            cache.put(textTemplateCache.getName(), textTemplateCache);

            final var nameCache = hazelcastInstance.<Long, String>getMap("text-template-name-cache");
            nameCache.put(textTemplateCache.getId(), textTemplateCache.getName());

            return Optional.of(textTemplateCache);
        } catch (final NoDataMemberInClusterException e) {
            // No data member in the cluster: read straight from the database
            return textTemplateRepository.findWithTranslationsByName(textTemplateName)
                    .map(this::prepareTextTemplateCache);
        }
    }

    @NonNull
    private TextTemplateCache prepareTextTemplateCache(@NonNull final TextTemplateEntity textTemplate) {
        return new TextTemplateCache(
                textTemplate.getId(),
                textTemplate.getModifiedOn(),
                textTemplate.getName(),
                textTemplate.getEngine(),
                textTemplate.getType(),
                textTemplate.getBody(),
                textTemplate.getTranslations().stream()
                        .map(tt -> new TextTranslationCache(
                                tt.getId(),
                                tt.getModifiedOn(),
                                tt.getName(),
                                tt.getLanguage(),
                                tt.getText()
                        ))
                        .collect(Collectors.toList()),
                textTemplate.getVariableConfigs()
        );
    }
}
