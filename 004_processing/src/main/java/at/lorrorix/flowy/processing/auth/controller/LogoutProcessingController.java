/*
 * Handles POST /system/logout. It requires a non-empty x-auth-token header, then asks
 * ProcessingAuthService to end the current HTTP session. It reports the outcome as a FlowyResponse
 * with status 200, 401 or 500.
 */
package at.lorrorix.flowy.processing.auth.controller;

import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.processing.auth.service.ProcessingAuthService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Declares the header scheme for the OpenAPI description of this controller.
 */
@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/system")
@RequiredArgsConstructor
public class LogoutProcessingController {

    private final ProcessingAuthService authService;

    @PostMapping(value = "/logout")
    public ResponseEntity<FlowyResponse<Void>> logout(
            @RequestHeader(value = "x-auth-token", required = false) final String authToken,
            final HttpSession httpSession
    ) {

        // Only the presence of the token is checked. Its value is never compared with anything in
        // this method, and the session passed on is the one injected by the container, not one
        // looked up by token.
        if (authToken == null || authToken.isEmpty()) {
            final var response = new FlowyResponse<Void>(
                    ResponseStatus.FAILED,
                    HttpStatus.UNAUTHORIZED,
                    "Full authentication is required to access this resource",
                    null
            );
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        }

        // Any exception from logout, checked or unchecked, becomes a 500 with a fixed message, and
        // the cause is not included in the body.
        try {
            authService.logout(httpSession);
        } catch (Exception e) {
            FlowyResponse<Void> response = new FlowyResponse<>(
                    ResponseStatus.FAILED,
                    HttpStatus.INTERNAL_SERVER_ERROR,
                    "Logout failed due to internal error",
                    null
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }

        FlowyResponse<Void> response = new FlowyResponse<>(ResponseStatus.SUCCESS, HttpStatus.OK, "OK", null);
        return ResponseEntity.ok(response);
    }
}
