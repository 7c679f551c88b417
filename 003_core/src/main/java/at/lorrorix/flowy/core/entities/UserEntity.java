/*
 * Maps the flowy_user table: identity fields, a register token with its creation time, an active
 * status, an API key, two-factor settings and counters of allowed and failed login and API
 * attempts.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "flowy_user")
public class UserEntity extends UpdatableEntity {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String email;

    @Getter
    @Setter
    private String password;

    @Getter
    @Setter
    private String registerToken;

    @Getter
    @Setter
    private OffsetDateTime registerTokenCreatedOn;

    /**
     * Stored by name and set to ACTIVE for new objects, so a user saved without an explicit status
     * is active.
     */
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private ActiveStatus status = ActiveStatus.ACTIVE;

    @Getter
    @Setter
    private String apiKey;

    @Getter
    @Setter
    private OffsetDateTime lastLogin;

    /**
     * This primitive boolean and the int counters below default to false and 0 when never set, and
     * can never hold null.
     */
    @Getter
    @Setter
    private boolean isTwoFactorAuthEnabled;

    @Getter
    @Setter
    private String twoFactorAuthSecretKey;

    @Getter
    @Setter
    private int allowedLoginAttempts;

    @Getter
    @Setter
    private int allowedApiAttempts;

    @Getter
    @Setter
    private int failedLoginAttempts;

    @Getter
    @Setter
    private int failedApiAttempts;

    @Getter
    @Setter
    private OffsetDateTime mfaStartingDate;

}
