/*
 * Serves the two-factor endpoints under /user. A user first fetches a QR code, which stores a new
 * encrypted secret, then posts a six-digit code to turn two-factor on, and may delete it again.
 * The user id comes from the authenticated principal, so these calls act on the caller, except the
 * id-based delete, which is limited to USER_CREATOR.
 */
package at.lorrorix.flowy.admin.features.auth.controllers;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.auth.models.QRResponse;
import at.lorrorix.flowy.admin.features.auth.requests.OtpCodeRequest;
import at.lorrorix.flowy.admin.features.auth.services.TwoFactorAuthService;
import at.lorrorix.flowy.core.enums.SystemRole;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping("/user")
@SecurityRequirement(name = "X-Auth-Token")
class TwoFactorAuthController {

    private final TwoFactorAuthService twoFactorAuthService;

    /**
     * Fails if two-factor is already on. Each call makes a new secret, so only the newest QR code
     * yields accepted codes.
     */
    @GetMapping("/two-factor-auth")
    QRResponse getTwoFactorAuthQRCode(@AuthenticationPrincipal final long userId) {
        return twoFactorAuthService.getQRCode(userId);
    }

    /**
     * Must follow the GET, because enabling fails while no secret is stored.
     */
    @PostMapping("/two-factor-auth")
    void twoFactorAuthEnable(@Valid @RequestBody final OtpCodeRequest request, @AuthenticationPrincipal final long userId) {
        twoFactorAuthService.enable(userId, request.getOtpCode());
    }

    @DeleteMapping("/two-factor-auth")
    void twoFactorAuthDisable(@AuthenticationPrincipal final long userId) {
        twoFactorAuthService.disable(userId);
    }

    /**
     * Clears the flag and the secret for the user named in the path, not for the caller.
     */
    @DeleteMapping("/{id}/two-factor-auth")
    @SystemRoles(roles = SystemRole.USER_CREATOR)
    void twoFactorAuthDisableByUserId(@PathVariable final long id) {
        twoFactorAuthService.disable(id);
    }

}
