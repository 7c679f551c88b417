/*
 * Extends User with the issued auth token and a two-factor flag. The User constructor copies the
 * entity and roles before these two fields are set.
 */
package at.lorrorix.flowy.processing.auth.models;

import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.UserEntity;

import java.util.List;

import lombok.Getter;

@Getter
public final class UserAuthToken extends User {

    private final String authToken;
    private final boolean isTwoFactorAuth;

    public UserAuthToken(final UserEntity userEntity, final List<RoleEntity> roles, final String authToken, final boolean isTwoFactorAuth) {
        super(userEntity, roles);
        this.authToken = authToken;
        this.isTwoFactorAuth = isTwoFactorAuth;
    }

}
