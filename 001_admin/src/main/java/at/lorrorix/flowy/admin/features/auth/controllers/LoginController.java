/*
 * Exposes POST /login, which validates the JSON body against the LoginRequest constraints and
 * passes it to AuthService. It returns the user data with an auth token, or without one while an
 * OTP code is still due.
 */
package at.lorrorix.flowy.admin.features.auth.controllers;

import at.lorrorix.flowy.admin.features.auth.models.UserAuthToken;
import at.lorrorix.flowy.admin.features.auth.requests.LoginRequest;
import at.lorrorix.flowy.admin.features.auth.services.AuthService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
final class LoginController {

    private final AuthService authService;

    /**
     * A body that breaks the validation constraints is rejected before authService is called.
     */
    @PostMapping("/login")
    UserAuthToken login(@Valid @RequestBody final LoginRequest loginRequest) {
        return authService.login(loginRequest);
    }
}
