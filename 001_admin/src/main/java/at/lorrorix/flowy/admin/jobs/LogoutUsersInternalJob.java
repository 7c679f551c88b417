/*
 * Internal job LOGOUT_USERS deletes the stored sessions of the users that the user repository
 * selects for logout at the current time. It does this only once the configured MFA starting date
 * has passed. If no starting date is set, or the date is not yet reached, a run does nothing.
 */
package at.lorrorix.flowy.admin.jobs;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.user.UserAdminRepository;
import at.lorrorix.flowy.core.components.FlowySessionRepository;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;

import java.time.OffsetDateTime;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.session.Session;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class LogoutUsersInternalJob implements InternalJob {

    private final UserAdminRepository userRepository;
    private final FlowySessionRepository<Session> flowySessionRepository;
    private final AdminGlobalSettingManager globalSettingManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.LOGOUT_USERS;
    }

    @Override
    public void execute() {
        // The null check comes first so before() is never called on a missing date. The starting
        // date must lie strictly before the current instant.
        if (globalSettingManager.getValues().getMfa().getStartingDate() != null &&
                globalSettingManager.getValues().getMfa().getStartingDate().before(new Date())) {
            // For each user returned, every session stored under that user's id is removed through
            // the session repository.
            userRepository.findForLogout(OffsetDateTime.now())
                    .forEach(u -> flowySessionRepository.deleteByUserId(u.getId()));
        }
    }
}
