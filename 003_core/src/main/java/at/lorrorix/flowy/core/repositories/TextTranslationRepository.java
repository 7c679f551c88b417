/*
 * Queries text translations, where a translation with no template is global and the rest belong to
 * one template and are addressed by its id.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.repositories.custom.CustomTextTranslationRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface TextTranslationRepository
    extends ResourceRepository<TextTranslationEntity>, CustomTextTranslationRepository {

  /**
   * Pairs the id with the template id, so an id belonging to another template yields an empty
   * result.
   */
  Optional<TextTranslationEntity> findByIdAndTemplateId(long id, long textTemplateId);

  boolean existsByIdAndTemplateId(long id, long textTemplateId);

  void deleteByTemplateId(long textTemplateId);

  /**
   * Returns global translations whose id is outside keepIds; template-bound translations are never
   * returned.
   */
  @Query("select tt from TextTranslationEntity tt where tt.id not in ?1 and tt.template is null")
  List<TextTranslationEntity> findGlobalByIdNotIn(Set<?> keepIds);

  List<TextTranslationEntity> findByTemplateIsNullAndLanguageIn(Set<String> languages);

  List<TextTranslationEntity> findByTemplateId(long textTemplateId);

  @Override
  default ResourceType getType() {
    return ResourceType.GLOBAL_TRANSLATION;
  }
}
