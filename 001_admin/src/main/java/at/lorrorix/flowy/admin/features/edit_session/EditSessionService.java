/*
 * Tracks which users are editing a resource by keeping one session row per user, resource id and
 * resource type. upsert checks edit permission, refreshes or creates the caller's row, and then
 * lists the users whose sessions on that resource fall within the configured TTL. delete removes
 * only the caller's row for the resource.
 */
package at.lorrorix.flowy.admin.features.edit_session;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.user.UserAdminRepository;
import at.lorrorix.flowy.core.entities.EditSessionEntity;
import at.lorrorix.flowy.core.enums.EditSessionType;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.UserProj;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
final class EditSessionService {

	private final EditSessionAdminRepository editSessionRepository;
	private final UserAdminRepository userRepository;
	private final ResourceRoleService resourceRoleService;
	private final AdminGlobalSettingManager globalSettingManager;

	List<UserProj> upsert(@NonNull final EditSessionRequest request, final long userId) {
		// STORAGE sessions skip the permission check; every other type needs EDIT permission on
		// the resource.
		if (!request.getResourceType().equals(EditSessionType.STORAGE)) {
			// The edit session type is mapped to a ResourceType by its name. valueOf throws
			// IllegalArgumentException if no constant with that name exists.
			resourceRoleService.checkPermission(userId, request.getResourceId(), ResourceType.valueOf(request.getResourceType().name()), PermissionType.EDIT);
		}

		final var editSessionOptional = editSessionRepository.findByResourceIdAndResourceTypeAndUserId(
				request.getResourceId(),
				request.getResourceType(),
				userId
		);

		final EditSessionEntity editSession;
		if (editSessionOptional.isPresent()) {
			editSession = editSessionOptional.get();
			// An existing session is kept alive by moving its modification time to now.
			editSession.setModifiedOn(OffsetDateTime.now());
		} else {
			editSession = new EditSessionEntity();
			editSession.setResourceId(request.getResourceId());
			editSession.setResourceType(request.getResourceType());
			// getReferenceById supplies the user as a reference built from the id alone.
			editSession.setUser(userRepository.getReferenceById(userId));
		}

		editSessionRepository.save(editSession);

		// Returns users whose sessions on this resource were modified after now minus the TTL.
		// With a TTL of 60000 ms, that means the users active within the last minute.
		return userRepository.findForEditSessionByResourceIdAndResourceTypeAndModifiedOnAfter(
				request.getResourceId(), request.getResourceType(),
				OffsetDateTime.now().minus(Duration.ofMillis(globalSettingManager.getValues().getEditSession().getTtlInMSec()))
		);
	}

	public void delete(@NonNull final EditSessionDeleteRequest request, final long userId) {
		// A missing row leaves nothing to delete. No permission check runs here, since only the
		// caller's own session can match.
		editSessionRepository.deleteByResourceIdAndResourceTypeAndUserId(request.getResourceId(), request.getResourceType(), userId);
	}
}
