/*
 * Looks up text templates by name, fetching each template's translations in the same query, and
 * reports TEXT_TEMPLATE as its resource type.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;

public interface TextTemplateRepository extends ResourceRepository<TextTemplateEntity> {

  @Override
  Optional<IdNameProj> findNameById(long id);

  /**
   * The entity graph loads the translations together with the template, so reading them does not
   * need a second query per template.
   */
  @EntityGraph(attributePaths = "translations")
  Optional<TextTemplateEntity> findWithTranslationsByName(String name);

  /**
   * Returns every template whose name is outside the given set, with translations; for names
   * {"a","b"}, it returns all templates except those two.
   */
  @Query("select tt from TextTemplateEntity tt where tt.name not in ?1")
  @EntityGraph(attributePaths = "translations")
  List<TextTemplateEntity> findWithTranslationsByNameNotIn(Set<?> name);

  @Override
  default ResourceType getType() {
    return ResourceType.TEXT_TEMPLATE;
  }
}
