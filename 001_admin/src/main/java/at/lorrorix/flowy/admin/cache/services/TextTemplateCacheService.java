/*
 * Keeps two Hazelcast maps in step for text templates: "text-template-cache" holds each cached
 * template under its name, and "text-template-name-cache" maps a template id to that name.
 * Operations that take an id resolve the name through getName first. Translation changes read the
 * template through the core service, edit its translation list and write the whole template back
 * with put, which rewrites both maps.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.TextTemplateCache;
import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.cache.services.TextTemplateCacheCoreService;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.repositories.TextTemplateRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service for managing text template caches in the system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TextTemplateCacheService implements CacheService<TextTemplateCache> {

	private final TextTemplateCacheCoreService textTemplateCacheCoreService;
	private final TextTemplateRepository textTemplateRepository;
	private final HazelcastInstance hazelcastInstance;

	/**
	 * Puts a TextTemplateCache into the cache map.
	 *
	 * @param textTemplateCache the TextTemplateCache to be put
	 */
	@Override
	public void put(@NonNull final TextTemplateCache textTemplateCache) {
		// Both maps are written here so that getName can later turn this id into the key used in
		// the first map.
		hazelcastInstance.getMap("text-template-cache").put(textTemplateCache.getName(), textTemplateCache);
		hazelcastInstance.getMap("text-template-name-cache").put(textTemplateCache.getId(), textTemplateCache.getName());
	}

	/**
	 * Puts a text template entity into the cache service.
	 *
	 * @param resourceEntity the text template entity to be cached
	 */
	@Override
	public void put(@NonNull final ResourceEntity resourceEntity) {
		// The cast throws ClassCastException for any other entity type; each translation entity is
		// copied into a TextTranslationCache.
		TextTemplateEntity textTemplate = (TextTemplateEntity) resourceEntity;
		put(
			new TextTemplateCache(textTemplate.getId(),
				textTemplate.getModifiedOn(),
				textTemplate.getName(),
				textTemplate.getEngine(),
				textTemplate.getType(),
				textTemplate.getBody(),
				textTemplate.getTranslations().stream()
					.map(translation -> new TextTranslationCache(translation.getId(),
						translation.getModifiedOn(),
						translation.getName(),
						translation.getLanguage(),
						translation.getText()
					)).collect(Collectors.toList()),
				textTemplate.getVariableConfigs()
			)
		);
	}

	/**
	 * Deletes a TextTemplateCache from the cache map.
	 *
	 * @param textTemplateId the ID of the TextTemplateCache to be deleted
	 */
	@Override
	public void delete(@NonNull final long textTemplateId) {
		// getName throws HttpNotFoundException when neither the name map nor the repository knows
		// the id, so the id-to-name entry below is then left untouched.
		var name = getName(textTemplateId);
		if (name != null) {
			hazelcastInstance.getMap("text-template-cache").delete(name);
		}

		hazelcastInstance.getMap("text-template-name-cache").delete(textTemplateId);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.TEXT_TEMPLATE;
	}

	public void update(@NonNull final TextTemplateCache textTemplateCache) {
		IMap<Object, Object> cache = hazelcastInstance.getMap("text-template-cache");
		// The previous name is read before anything is written so a rename drops the entry under
		// the old key; e.g. id 7 mapped to "a" with incoming name "b" deletes "a", then looks up
		// "b".
		var oldName = hazelcastInstance.getMap("text-template-name-cache").get(textTemplateCache.getId());
		if (oldName != null && !oldName.equals(textTemplateCache.getName())) {
			cache.delete(oldName);
		}
		// Any entry already under the new name has its translations merged in: ids absent from the
		// incoming list are appended, e.g. cached {1,2} and incoming {2,3} give {2,3,1}. The
		// incoming list must therefore accept add.
		var textTemplate = (TextTemplateCache) cache.get(textTemplateCache.getName());
		if (textTemplate != null) {
			// One the incoming list already holds (same id) is not added twice.
			textTemplate.getTextTranslations().stream()
				.filter(t -> textTemplateCache.getTextTranslations().stream().noneMatch(n -> n.getId() == t.getId()))
				.forEach(textTemplateCache.getTextTranslations()::add);
		}
		cache.put(textTemplateCache.getName(), textTemplateCache);
		hazelcastInstance.getMap("text-template-name-cache").put(textTemplateCache.getId(), textTemplateCache.getName());
	}

	/**
	 * If the core service finds no template under the resolved name, nothing is changed.
	 */
	public void addTranslation(final long templateId, @NonNull final TextTranslationCache textTranslationCache) {
		textTemplateCacheCoreService
			.get(getName(templateId))
			.ifPresent(textTemplateCache -> {
				// The map hands out a copy, so the changed entry is put back. An entry just loaded
				// from the database already holds the new translation.
				textTemplateCache.getTextTranslations().removeIf(t -> t.getId() == textTranslationCache.getId());
				textTemplateCache.getTextTranslations().add(textTranslationCache);
				put(textTemplateCache);
			});
	}

	public void updateTranslation(final long templateId, @NonNull final TextTranslationCache textTranslationCache) {
		textTemplateCacheCoreService
			.get(getName(templateId))
			.ifPresent(textTemplateCache -> {
				List<TextTranslationCache> entry = textTemplateCache
					.getTextTranslations()
					.stream()
					.filter(
						translation -> translation.getId() == textTranslationCache.getId()
					).toList();
				// removeAll drops every element equal to one of the matches collected above, so
				// all translations with this id go before the new one is added.
				textTemplateCache.getTextTranslations().removeAll(entry);
				textTemplateCache.getTextTranslations().add(textTranslationCache);
				put(textTemplateCache);
			});
	}

	public void deleteTranslation(@NonNull final long templateId, @NonNull final long translationId) {
		textTemplateCacheCoreService
			.get(getName(templateId))
			.ifPresent(textTemplateCache -> {
				// The template is written back even when no translation had this id.
				textTemplateCache.getTextTranslations().removeIf(textTranslation -> textTranslation.getId() == translationId);
				put(textTemplateCache);
			});
	}

	/**
	 * The name map is tried first, then the repository; a name found in the repository is not
	 * stored back into the name map.
	 */
	private String getName(final long textTemplateId) {
		String name = (String) hazelcastInstance
			.getMap("text-template-name-cache")
			.get(textTemplateId);

		if (name == null) {
			name = textTemplateRepository.findNameById(textTemplateId)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.TEXT_TEMPLATE, textTemplateId))
				.getName();
		}
		return name;
	}

}
