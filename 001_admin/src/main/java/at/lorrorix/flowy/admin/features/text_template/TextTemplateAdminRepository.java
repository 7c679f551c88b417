/*
 * Spring Data repository for text templates, adding lookups by name and by id on top of
 * BaseRepository.
 */
package at.lorrorix.flowy.admin.features.text_template;

import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface TextTemplateAdminRepository extends BaseRepository<TextTemplateEntity> {

	/**
	 * JPQL returns only the id; the Optional is empty when no template has this name.
	 */
	@Query("select id from TextTemplateEntity where name = ?1")
	Optional<Long> findIdByName(String name);

	/**
	 * Spring Data derives this query from the method name and maps the row into the IdNameProj
	 * projection; it is empty when the id does not exist.
	 */
	Optional<IdNameProj> findNameById(long id);
}
