/*
 * Extends the user view returned after login with the session auth token and whether two-factor is
 * enabled. AuthService leaves the token null while it waits for an OTP code.
 */
package at.lorrorix.flowy.admin.features.auth.models;

import at.lorrorix.flowy.admin.features.user.models.User;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.UserEntity;

import java.util.List;

import lombok.Getter;

@Getter
public final class UserAuthToken extends User {

  private final String authToken;
  private final boolean isTwoFactorAuth;

//----------------- Constructor -----------------
  public UserAuthToken(
    final UserEntity userEntity,
    final List<RoleEntity> roles,
    final String authToken,
    final boolean isTwoFactorAuth) {

    super(userEntity, roles);

    this.authToken = authToken;
    this.isTwoFactorAuth = isTwoFactorAuth;
  }
}
