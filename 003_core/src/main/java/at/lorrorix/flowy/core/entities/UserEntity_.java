/*
 * Holds the JPA static metamodel of UserEntity for typed criteria queries, extending
 * UpdatableEntity_ so modifiedOn and the creation attributes are reachable too. Each string
 * constant equals the field name it mirrors, and each volatile handle is null until the
 * persistence provider sets it at startup, so queries cannot use the handles before then.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(UserEntity.class)
public abstract class UserEntity_ extends UpdatableEntity_ {

    public static final String LAST_LOGIN = "lastLogin";
    public static final String API_KEY = "apiKey";
    /**
     * The attribute name is the field name isTwoFactorAuthEnabled with its prefix, so string-based
     * queries must use it exactly as written.
     */
    public static final String IS_TWO_FACTOR_AUTH_ENABLED = "isTwoFactorAuthEnabled";
    public static final String FAILED_LOGIN_ATTEMPTS = "failedLoginAttempts";
    public static final String PASSWORD = "password";
    public static final String FAILED_API_ATTEMPTS = "failedApiAttempts";
    public static final String ALLOWED_LOGIN_ATTEMPTS = "allowedLoginAttempts";
    public static final String REGISTER_TOKEN_CREATED_ON = "registerTokenCreatedOn";
    public static final String NAME = "name";
    public static final String MFA_STARTING_DATE = "mfaStartingDate";
    public static final String TWO_FACTOR_AUTH_SECRET_KEY = "twoFactorAuthSecretKey";
    public static final String REGISTER_TOKEN = "registerToken";
    public static final String ALLOWED_API_ATTEMPTS = "allowedApiAttempts";
    public static final String EMAIL = "email";
    public static final String STATUS = "status";

    /**
     * Handles are typed by owner and value, so criteria paths built from them are type-checked
     * against UserEntity's fields.
     */
    public static volatile SingularAttribute<UserEntity, OffsetDateTime> lastLogin;
    public static volatile SingularAttribute<UserEntity, String> apiKey;
    /**
     * Boolean and Integer stand for the entity's primitive boolean and int fields, since generic
     * type arguments must be object types.
     */
    public static volatile SingularAttribute<UserEntity, Boolean> isTwoFactorAuthEnabled;
    public static volatile SingularAttribute<UserEntity, Integer> failedLoginAttempts;
    public static volatile SingularAttribute<UserEntity, String> password;
    public static volatile SingularAttribute<UserEntity, Integer> failedApiAttempts;
    public static volatile SingularAttribute<UserEntity, Integer> allowedLoginAttempts;
    public static volatile SingularAttribute<UserEntity, OffsetDateTime> registerTokenCreatedOn;
    public static volatile SingularAttribute<UserEntity, String> name;
    public static volatile SingularAttribute<UserEntity, OffsetDateTime> mfaStartingDate;
    public static volatile SingularAttribute<UserEntity, String> twoFactorAuthSecretKey;
    public static volatile SingularAttribute<UserEntity, String> registerToken;
    public static volatile SingularAttribute<UserEntity, Integer> allowedApiAttempts;
    /**
     * class_ is the entity type of UserEntity itself, usable as the root type of a criteria query.
     */
    public static volatile EntityType<UserEntity> class_;
    public static volatile SingularAttribute<UserEntity, String> email;
    public static volatile SingularAttribute<UserEntity, ActiveStatus> status;

}
