/*
 * Exposes GET /logout, which passes the current HTTP session to AuthService so the session is
 * logged out by its id. The endpoint is documented as needing the X-Auth-Token header.
 */
package at.lorrorix.flowy.admin.features.auth.controllers;

import at.lorrorix.flowy.admin.features.auth.services.AuthService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@SecurityRequirement(name = "X-Auth-Token")
final class LogoutController {

    private final AuthService authService;

    @GetMapping("/logout")
    void logout(final HttpSession httpSession) {
        authService.logout(httpSession);
    }
}
