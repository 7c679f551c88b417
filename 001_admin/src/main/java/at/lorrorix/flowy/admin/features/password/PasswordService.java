/*
 * Runs the password flows on user entities loaded through UserAdminRepository, with every method
 * inside one transaction. forgotPassword writes a random token and its creation time into the
 * user's register-token fields, then sends an email. setPassword later finds the user by that
 * token, checks the token's age against a configured TTL, and stores the encoded password. No save
 * is called; changes to the loaded entity are written on commit.
 */
package at.lorrorix.flowy.admin.features.password;

import at.lorrorix.flowy.admin.features.captcha.CaptchaService;
import at.lorrorix.flowy.admin.features.user.UserAdminRepository;
import at.lorrorix.flowy.admin.services.EmailService;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
@RequiredArgsConstructor
class PasswordService {

    private final PasswordEncoder passwordEncoder;
    private final UserAdminRepository userRepository;
    private final CaptchaService captchaService;
    private final EmailService emailService;
    private final InstanceGlobalSettingAccessor settingAccessor;

    void setPassword(final SetUserPasswordRequest request) {
        var userEntity = userRepository.findByRegisterToken(request.getRegisterToken())
                .orElseThrow(() -> new HttpBadRequestException("Token was not found"));
        // The token passes while its creation time is not before now minus the TTL. For example, a
        // TTL of 3600000 ms at 12:00 gives 11:00, so a token from 10:30 is rejected and one from
        // exactly 11:00 is accepted.
        var lastAcceptedCreationDate = new Date(new Date().getTime() -
                settingAccessor.getCommonValues().getUserRegisterTokenTtlInMSec());

        if (lastAcceptedCreationDate.after(Date.from(userEntity.getRegisterTokenCreatedOn().toInstant()))) {
            throw new HttpBadRequestException("Token was expired");
        }

        userEntity.setPassword(passwordEncoder.encode(request.getPassword()));
        // Clearing the token makes it single-use: a repeated request no longer finds the user.
        userEntity.setRegisterToken(null);
    }

    void forgotPassword(final ForgotPasswordRequest request) {
        captchaService.validateCaptcha(request.getCaptchaKey(), request.getCaptchaAnswer());

        // An unknown email changes nothing and raises no error.
        userRepository.findByEmail(request.getEmail()).ifPresent(userEntity -> {
            userEntity.setRegisterToken(UUID.randomUUID().toString());
            userEntity.setRegisterTokenCreatedOn(OffsetDateTime.now());
            emailService.sendForgotPasswordEmail(userEntity);
        });
    }

    void updatePassword(final long userId, final UpdatePasswordRequest request) {
        var userEntity = userRepository.findById(userId)
                .orElseThrow(() -> new HttpNotFoundException("User was not found"));
        // The raw old password is compared against the stored hash; on a mismatch, nothing is
        // changed.
        if (passwordEncoder.matches(request.getOldPassword(), userEntity.getPassword())) {
            userEntity.setPassword(passwordEncoder.encode(request.getNewPassword()));
            return;
        }

        throw new HttpBadRequestException("Old password is invalid");
    }
}
