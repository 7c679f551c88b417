/*
 * Cached text template: its engine type, template type, body, translations and a variable
 * configuration for each string key.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.enums.TemplateType;
import at.lorrorix.flowy.core.models.VariableConfig;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class TextTemplateCache extends AbstractCache {

    private final TemplateEngineType engine;

    private final TemplateType type;

    private final String body;

    /**
     * Each translation carries its own language and text alongside the template body.
     */
    private final List<TextTranslationCache> textTranslations;

    private final Map<String, VariableConfig> variableConfigs;

    public TextTemplateCache(
            final long id,
            @NonNull final OffsetDateTime modifiedOn,
            @NonNull final String name,
            @NonNull final TemplateEngineType engine,
            @NonNull final TemplateType type,
            @NonNull final String body,
            @NonNull final List<TextTranslationCache> textTranslations,
            @NonNull final Map<String, VariableConfig> variableConfigs
    ) {
        // Every reference is stored as passed, and modifiedOn keeps the caller's offset.
        super(id, name, modifiedOn);
        this.engine = engine;
        this.type = type;
        this.body = body;
        this.textTranslations = textTranslations;
        this.variableConfigs = variableConfigs;
    }
}
