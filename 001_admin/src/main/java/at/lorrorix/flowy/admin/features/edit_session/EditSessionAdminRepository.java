/*
 * Spring Data repository for edit sessions, keyed by resource id, resource type and user. It uses
 * derived queries for the lookup, for deleting a single user's session, and for purging sessions
 * last modified before a given time.
 */
package at.lorrorix.flowy.admin.features.edit_session;

import at.lorrorix.flowy.core.entities.EditSessionEntity;
import at.lorrorix.flowy.core.enums.EditSessionType;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface EditSessionAdminRepository extends BaseRepository<EditSessionEntity> {

	Optional<EditSessionEntity> findByResourceIdAndResourceTypeAndUserId(long resourceId, EditSessionType resourceType, long userId);

	@Transactional
	void deleteByResourceIdAndResourceTypeAndUserId(long resourceId, EditSessionType resourceType, long userId);

	/**
	 * Removes every session whose last modification is older than the given time, across all users
	 * and resources.
	 */
	void deleteByModifiedOnBefore(OffsetDateTime modifiedOnBefore);
}
