package at.lorrorix.flowy.admin.features.captcha;

import at.lorrorix.flowy.core.entities.CaptchaEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

interface CaptchaRepository extends BaseRepository<CaptchaEntity> {

	/**
	 * Deletes only an exact key and answer match created strictly after the cutoff, and returns how
	 * many rows went.
	 */
	@Modifying
	@Query("delete from CaptchaEntity c where c.key = ?1 and c.answer = ?2 and c.createdOn > ?3")
	int deleteByKeyAndAnswerAndCreatedOnGreaterThan(String key, String answer, OffsetDateTime createdOn);

	@Modifying
	@Query("delete from CaptchaEntity c where c.createdOn < ?1")
	void cleanByDateLessThen(OffsetDateTime createdOn);
}
