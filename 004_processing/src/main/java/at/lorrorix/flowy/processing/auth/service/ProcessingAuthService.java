/*
 * Authenticates users by email and password with an optional one-time code, and passes API-key
 * login and logout straight to the core auth service. loginByPassword checks, in order, the
 * attempt limit, the password, the account status, the global MFA rollout date and finally the OTP
 * code. Password and OTP failures increment a stored failure counter, and a fully successful login
 * resets it to zero. The transaction does not roll back on BadCredentialsException or
 * HttpBadRequestException, so the counter update is kept even though the call then throws.
 * TwoFactorAuthService supplies the OTP comparison.
 */
package at.lorrorix.flowy.processing.auth.service;

import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpForbiddenException;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;
import at.lorrorix.flowy.processing.auth.models.UserAuthToken;
import at.lorrorix.flowy.processing.auth.request.LoginByPasswordRequest;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import jakarta.servlet.http.HttpSession;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class ProcessingAuthService {

    private final PasswordEncoder passwordEncoder;
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final AuthCoreService authCoreService;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final TwoFactorAuthService twoFactorAuthService;

    @Transactional(noRollbackFor = {BadCredentialsException.class, HttpBadRequestException.class})
    public UserAuthToken loginByPassword(final LoginByPasswordRequest loginRequest) {
        // An unknown email gets the same message as a wrong password, and no counter changes
        // because there is no user to update.
        final var userEntity = userRepository.findByEmail(loginRequest.getEmail())
                .orElseThrow(() -> new BadCredentialsException("Bad credentials"));

        // Once failures reach the user's allowed count, login is refused before the password is
        // checked. For example, with 5 allowed and 5 failed, even a correct password is blocked,
        // and this method can no longer reach its own reset.
        if (userEntity.getFailedLoginAttempts() >= userEntity.getAllowedLoginAttempts()) {
            throw new BadCredentialsException("Maximum authentication attempts exceeded");
        }

        if (!passwordEncoder.matches(loginRequest.getPassword(), userEntity.getPassword())) {
            increaseFailedLoginAttempts(userEntity);
            throw new BadCredentialsException("Bad credentials");
        }

        // Status is checked only after the password matches, so a disabled account is reported
        // only to a caller who knows the password.
        if (ActiveStatus.INACTIVE.equals(userEntity.getStatus())) {
            throw new HttpForbiddenException("Account is disabled");
        }

        // Users without 2FA are refused once the global MFA date has passed, unless their own MFA
        // date is still in the future. A null global date switches the rule off, and a null user
        // date means the global date alone decides.
        if (globalSettingManager.getValues().getMfa().getStartingDate() != null
                && !userEntity.isTwoFactorAuthEnabled()
                && globalSettingManager.getValues()
                        .getMfa()
                        .getStartingDate()
                        .isBefore(OffsetDateTime.now())
                && (userEntity.getMfaStartingDate() == null || userEntity.getMfaStartingDate().isBefore(OffsetDateTime.now()))) {
            throw new HttpBadRequestException("The two-factor authentication is not enabled");
        }

        // This is the first step of a two-step login. With 2FA on and no code sent, the token
        // argument is null, telling the client to resubmit with an OTP, and the failure count is
        // left unchanged.
        if (userEntity.isTwoFactorAuthEnabled() && loginRequest.getOtpCode() == null) {
            return new UserAuthToken(userEntity, roleRepository.findByUserId(userEntity.getId()), null,
                    userEntity.isTwoFactorAuthEnabled());
        }

        // A wrong code counts as a failed attempt, just like a wrong password.
        if (userEntity.isTwoFactorAuthEnabled()
                && !twoFactorAuthService.isEquals(loginRequest.getOtpCode(), userEntity.getTwoFactorAuthSecretKey())) {
            increaseFailedLoginAttempts(userEntity);
            throw new HttpBadRequestException("Bad OTP code");
        }

        resetFailedLoginAttempts(userEntity);

        // The session token comes from the core service only after every check has passed.
        return new UserAuthToken(
                userEntity,
                roleRepository.findByUserId(userEntity.getId()),
                authCoreService.login(userEntity.getId()),
                userEntity.isTwoFactorAuthEnabled());
    }

    public Optional<String> loginByApiKey(final String email, final String apiKey) {
        return authCoreService.loginByApiKey(email, apiKey);
    }

    public void logout(final HttpSession httpSession) {
        authCoreService.logout(httpSession.getId());
    }

    /**
     * The entity is saved at once so the increment survives the exception the caller throws next.
     */
    private void increaseFailedLoginAttempts(final UserEntity userEntity) {
        userEntity.setFailedLoginAttempts(userEntity.getFailedLoginAttempts() + 1);
        userRepository.save(userEntity);
    }

    private void resetFailedLoginAttempts(final UserEntity userEntity) {
        userEntity.setFailedLoginAttempts(0);
        userRepository.save(userEntity);
    }
}
