package at.lorrorix.flowy.core.cache.models;

import java.time.OffsetDateTime;

import lombok.Getter;

import org.springframework.lang.NonNull;

/**
 * Nested inside TextTemplateCache. Extending AbstractCache gives each translation its own id,
 * name and timestamps.
 */
@Getter
public class TextTranslationCache extends AbstractCache {

    private final String language;

    private final String text;

    public TextTranslationCache(
            final long id,
            @NonNull final OffsetDateTime modifiedOn,
            @NonNull final String name,
            @NonNull final String language,
            @NonNull final String text
    ) {
        super(id, name, modifiedOn);
        this.language = language;
        this.text = text;
    }
}
