package at.lorrorix.flowy.admin.features.captcha;

import at.lorrorix.flowy.core.entities.CaptchaEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

interface CaptchaRepository extends BaseRepository<CaptchaEntity> {

	/**
	 * True only for an exact key and answer match created strictly after the cutoff.
	 */
	boolean existsByKeyAndAnswerAndCreatedOnGreaterThan(String key, String answer, OffsetDateTime createdOn);

	@Modifying
	@Query("delete from CaptchaEntity c where c.createdOn < ?1")
	void cleanByDateLessThen(OffsetDateTime createdOn);
}
