/*
 * Declares a template's translation lookup with fallback to global entries and a default language.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.entities.TextTranslationEntity;

import java.util.List;

public interface CustomTextTranslationRepository {

	List<TextTranslationEntity> findBy(long templateId, String language, String defaultLanguage);

}
