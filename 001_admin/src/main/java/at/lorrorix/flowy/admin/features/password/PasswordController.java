/*
 * Exposes three password endpoints, each validating its JSON body before handing it to
 * PasswordService. Forgot-password issues a register token for an email address. Set-password
 * consumes such a token to store a new password. PUT /password changes the password of the
 * authenticated caller and is the only one that reads the principal.
 */
package at.lorrorix.flowy.admin.features.password;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@RestController
final class PasswordController {

    private final PasswordService passwordService;

    @SecurityRequirement(name = "X-Auth-Token")
    @PostMapping("/set-password")
    void setUserPassword(@Valid @RequestBody final SetUserPasswordRequest request) {
        passwordService.setPassword(request);
    }

    @SecurityRequirement(name = "X-Auth-Token")
    @PostMapping("/forgot-password")
    void forgotPassword(@Valid @RequestBody final ForgotPasswordRequest request) {
        passwordService.forgotPassword(request);
    }

    /**
     * The user is identified only by the principal's id, never by the body. A caller can therefore
     * change only their own password, and only after supplying the current one.
     */
    @PutMapping("/password")
    void updatePassword(
            @Valid @RequestBody final UpdatePasswordRequest updatePasswordRequest,
            @AuthenticationPrincipal final Long userId
    ) {
        passwordService.updatePassword(userId, updatePasswordRequest);
    }
}
