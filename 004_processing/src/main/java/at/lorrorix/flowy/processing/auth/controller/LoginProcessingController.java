/*
 * Exposes two login endpoints under /system that turn credentials into an auth token wrapped in a
 * FlowyResponse. /login-by-password forwards the JSON body straight to ProcessingAuthService.
 * /login tries three routes in order: HTTP Basic credentials from the Authorization header, then
 * email and password from the body, then email and API key from the body. The Basic and
 * body-password routes share a helper that maps BadCredentialsException to a 400 reply, and every
 * refusal on /login carries the same "Bad credentials" message.
 */
package at.lorrorix.flowy.processing.auth.controller;

import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.processing.auth.request.LoginByPasswordRequest;
import at.lorrorix.flowy.processing.auth.request.LoginRequest;
import at.lorrorix.flowy.processing.auth.response.LoginByPasswordResponse;
import at.lorrorix.flowy.processing.auth.response.TokenResponse;
import at.lorrorix.flowy.processing.auth.service.ProcessingAuthService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system")
@RequiredArgsConstructor
public class LoginProcessingController {

    private final ProcessingAuthService processingAuthService;

    @PostMapping(value = "/login-by-password")
    public ResponseEntity<FlowyResponse<LoginByPasswordResponse>> loginByPassword(@RequestBody final LoginRequest request) {
        // The body has no @Valid, so LoginRequest's constraints are not checked here. Any
        // exception from loginByPassword leaves this method unhandled instead of becoming a FAILED
        // response.
        var userAuthToken = processingAuthService.loginByPassword(new LoginByPasswordRequest(
                request.getEmail(), request.getPassword(), request.getOtpCode()
        ));

        var responseBody = new LoginByPasswordResponse(new TokenResponse(userAuthToken.getAuthToken()));
        FlowyResponse<LoginByPasswordResponse> response =
                new FlowyResponse<>(ResponseStatus.SUCCESS, HttpStatus.OK, "OK", responseBody);

        return ResponseEntity.ok(response);
    }

    @PostMapping(value = "/login")
    public ResponseEntity<FlowyResponse<LoginByPasswordResponse>> login(@RequestBody(required = false) final LoginRequest request,
                                                                        @RequestHeader(value = "Authorization", required = false) final String authorization) {
        // The prefix check is case-sensitive; a header with another scheme falls through to the
        // body routes as if it were absent.
        if (authorization != null && authorization.startsWith("Basic ")) {
            String base64Credentials = authorization.substring("Basic ".length());
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(base64Credentials), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Bad credentials", null));
            }
            // A limit of 2 splits only on the first colon, so a password may contain colons:
            // "u:p:q" yields email "u" and password "p:q".
            String[] values = credentials.split(":", 2);
            // A string with no colon, such as "user", leaves a single element and is refused.
            if (values.length < 2) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Bad credentials", null));
            }

            // Basic credentials carry no API key or OTP, so both are passed as null.
            var loginRequest = new LoginRequest(values[0], values[1], null, null);
            return getFlowyResponseEntity(loginRequest);
        } else if (request != null && request.getEmail() != null && request.getPassword() != null) {
            return getFlowyResponseEntity(request);
        }

        // Reached when neither password route applied; without a body there is nothing for the API
        // key route to use.
        if (request == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Bad credentials", null));
        }

        // Email and apiKey are passed as received and may be null here; an empty result means the
        // key login was refused.
        var tokenOptional = processingAuthService.loginByApiKey(request.getEmail(), request.getApiKey());
        if (tokenOptional.isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Bad credentials", null));
        }

        String token = tokenOptional.get();
        var responseBody = new LoginByPasswordResponse(new TokenResponse(token));
        return ResponseEntity.ok(new FlowyResponse<>(ResponseStatus.SUCCESS, HttpStatus.OK, "OK", responseBody));
    }

    @NotNull
    private ResponseEntity<FlowyResponse<LoginByPasswordResponse>> getFlowyResponseEntity(final LoginRequest loginRequest) {
        try {
            var userAuthToken = processingAuthService.loginByPassword(new LoginByPasswordRequest(
                    loginRequest.getEmail(), loginRequest.getPassword(), loginRequest.getOtpCode()
            ));

            var responseBody = new LoginByPasswordResponse(new TokenResponse(userAuthToken.getAuthToken()));
            return ResponseEntity.ok(new FlowyResponse<>(ResponseStatus.SUCCESS, HttpStatus.OK, "OK", responseBody));
        } catch (BadCredentialsException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new FlowyResponse<>(ResponseStatus.FAILED, HttpStatus.BAD_REQUEST, "Bad credentials", null));
        }
    }
}
