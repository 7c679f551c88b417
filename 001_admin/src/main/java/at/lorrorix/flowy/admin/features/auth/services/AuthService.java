/*
 * Runs the login checks in a fixed order and issues session tokens through AuthCoreService,
 * counting failures on the user row. The user is checked against the attempt limit, the password,
 * the active status and the global MFA rollout. The user is then either returned without a token
 * to await an OTP code, or is verified by OTP and given a token. Both failure exceptions are
 * excluded from rollback, so saved counts survive.
 */
package at.lorrorix.flowy.admin.features.auth.services;

import at.lorrorix.flowy.admin.features.auth.models.UserAuthToken;
import at.lorrorix.flowy.admin.features.auth.requests.LoginRequest;
import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.user.UserAdminRepository;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpForbiddenException;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;

import jakarta.servlet.http.HttpSession;

import java.time.OffsetDateTime;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class AuthService {

    private final PasswordEncoder passwordEncoder;
    private final UserAdminRepository userRepository;
    private final RoleRepository roleRepository;
    private final AuthCoreService authCoreService;
    private final TwoFactorAuthService twoFactorAuthService;
    private final AdminGlobalSettingManager globalSettingManager;

    /**
     * If OTP code is null and 2FA is disabled for user then do the login process
     * if OTP code is null and 2FA is enabled for user then wait user enter OTP code
     * <p>
     * user has attempts to provide correct credentials and OTP code
     */
    @Transactional(noRollbackFor = {BadCredentialsException.class, HttpBadRequestException.class})
    public UserAuthToken login(final LoginRequest loginRequest) {
        // An unknown email gets the same message as a wrong password.
        final var userEntity = userRepository.findWithLockByEmail(loginRequest.getEmail()).orElseThrow(() -> new BadCredentialsException("Bad credentials"));
        // With 3 allowed attempts, a user with 3 recorded failures is refused before the password
        // is checked, and this refusal adds no further failure.
        if (userEntity.getFailedLoginAttempts() >= userEntity.getAllowedLoginAttempts()) {
            throw new BadCredentialsException("Maximum authentication attempts exceeded");
        }
        if (!passwordEncoder.matches(loginRequest.getPassword(), userEntity.getPassword())) {
            increaseFailLoginAttempts(userEntity);
            throw new BadCredentialsException("Bad credentials");
        }
        // The status is checked after the password, so only someone who knows the password learns
        // that the account is disabled.
        if (ActiveStatus.INACTIVE.equals(userEntity.getStatus())) {
            throw new HttpForbiddenException("Account is disabled");
        }
        // Once the global MFA start date has passed, a user without two-factor is refused unless
        // the user's own MFA start date is still in the future. A null personal date counts as
        // already due.
        if (globalSettingManager.getValues().getMfa().getStartingDate() != null &&
                !userEntity.isTwoFactorAuthEnabled() &&
                globalSettingManager.getValues().getMfa().getStartingDate().before(new Date()) &&
                (userEntity.getMfaStartingDate() == null || userEntity.getMfaStartingDate().isBefore(OffsetDateTime.now()))) {
            throw new HttpBadRequestException("The two-factor authentication is not enabled");
        }

        // This is the first step of a two-factor login: the roles come back with a null token, and
        // the failure count is not reset until the code is verified.
        if (userEntity.isTwoFactorAuthEnabled() && loginRequest.getOtpCode() == null) {
            return new UserAuthToken(userEntity, roleRepository.findByUserId(userEntity.getId()), null, userEntity.isTwoFactorAuthEnabled());
        }
        // A wrong OTP counts as a failed attempt, just like a wrong password.
        if (userEntity.isTwoFactorAuthEnabled() && !twoFactorAuthService.isEquals(loginRequest.getOtpCode(), userEntity.getTwoFactorAuthSecretKey())) {
            increaseFailLoginAttempts(userEntity);
            throw new HttpBadRequestException("Bad OTP code");
        }

        // Reached only after every check passes, so the counter restarts at zero before the token
        // is issued.
        resetFailedLoginAttempts(userEntity);

        return new UserAuthToken(userEntity,
                roleRepository.findByUserId(userEntity.getId()),
                authCoreService.login(userEntity.getId()),
                userEntity.isTwoFactorAuthEnabled());
    }

    public void logout(final HttpSession httpSession) {
        authCoreService.logout(httpSession.getId());
    }

    private void increaseFailLoginAttempts(final UserEntity userEntity) {
        userEntity.setFailedLoginAttempts(userEntity.getFailedLoginAttempts() + 1);
        userRepository.save(userEntity);
    }

    private void resetFailedLoginAttempts(final UserEntity userEntity) {
        userEntity.setFailedLoginAttempts(0);
        userRepository.save(userEntity);
    }
}
