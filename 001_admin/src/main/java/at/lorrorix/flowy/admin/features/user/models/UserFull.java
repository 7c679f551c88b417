/*
 * Extends the user read model with the last login and MFA start dates and the allowed and failed
 * counters for login and API attempts, all copied from the same UserEntity.
 */
package at.lorrorix.flowy.admin.features.user.models;

import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.UserEntity;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

@Getter
public final class UserFull extends User {

    private final OffsetDateTime lastLogin;
    private final OffsetDateTime mfaStartingDate;
    private final int allowedLoginAttempts;
    private final int allowedApiAttempts;
    private final int failedLoginAttempts;
    private final int failedApiAttempts;

    public UserFull(final UserEntity userEntity, final List<RoleEntity> roles) {
        // Runs the parent field copy and role mapping first, so both the base fields and roles are
        // filled; roles must not be null here.
        super(userEntity, roles);

        this.lastLogin = userEntity.getLastLogin();
        this.mfaStartingDate = userEntity.getMfaStartingDate();
        this.allowedLoginAttempts = userEntity.getAllowedLoginAttempts();
        this.allowedApiAttempts = userEntity.getAllowedApiAttempts();
        this.failedLoginAttempts = userEntity.getFailedLoginAttempts();
        this.failedApiAttempts = userEntity.getFailedApiAttempts();
    }
}
