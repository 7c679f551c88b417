/*
 * Exposes the admin user-management endpoints under /user. Each endpoint passes a path id, a
 * validated body or query object, or the authenticated principal's id straight to UserService.
 * Most mutating endpoints require USER_CREATOR, deletion requires USER_DELETER, and session
 * removal accepts either role. Listing, the name lookup and /me carry no role annotation. Listing
 * passes the caller's id so the service can narrow results for callers who lack USER_CREATOR.
 */
package at.lorrorix.flowy.admin.features.user;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.user.models.User;
import at.lorrorix.flowy.admin.features.user.models.UserApiKey;
import at.lorrorix.flowy.admin.features.user.models.UserFull;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.core.projections.UserNameProj;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static at.lorrorix.flowy.core.enums.SystemRole.USER_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.USER_DELETER;

@RestController
@RequestMapping("/user")
@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
class UserController {

    private final UserService userService;

    /**
     * The principal is bound as a primitive long, so the authentication principal must be the
     * caller's numeric id.
     */
    @GetMapping
    PageResponse<User> getUsers(
            @Valid final SearchByNameAndStatusRequest request,
            @AuthenticationPrincipal final long userId
    ) {
        return userService.list(userId, request);
    }

    @PostMapping
    @SystemRoles(roles = {USER_CREATOR})
    User createUser(
            @Valid @RequestBody final UserRequest request,
            @AuthenticationPrincipal final long userId
    ) {
        return userService.create(userId, request);
    }

    /**
     * The service also resets failed login attempts, and it sends the forgot-password email rather
     * than the register email.
     */
    @PostMapping("/{id}/resend-register-token")
    @SystemRoles(roles = {USER_CREATOR})
    void resendRegisterToken(@PathVariable final long id) {
        userService.recreateRegisterToken(id);
    }

    @PutMapping("/{id}")
    @SystemRoles(roles = {USER_CREATOR})
    User updateUser(
            @PathVariable final long id,
            @Valid @RequestBody final UserRequest request,
            @AuthenticationPrincipal final long userId
    ) {
        return userService.update(userId, id, request);
    }

    @GetMapping("/{id}")
    @SystemRoles(roles = {USER_CREATOR})
    UserFull getUserById(@PathVariable final long id) {
        return userService.findById(id);
    }

    @GetMapping("/{id}/enable")
    @SystemRoles(roles = {USER_CREATOR})
    User enableUser(@PathVariable final long id) {
        return userService.enable(id);
    }

    @GetMapping("/{id}/disable")
    @SystemRoles(roles = {USER_CREATOR})
    User disableUser(@PathVariable final long id) {
        return userService.disable(id);
    }

    /**
     * The plain key appears only in this response; the service stores an encrypted form on the
     * entity.
     */
    @PutMapping("/{id}/generate-api-key")
    @SystemRoles(roles = {USER_CREATOR})
    UserApiKey generateApiKey(@PathVariable final long id) {
        return userService.generateApiKey(id);
    }

    /**
     * Has no role annotation and returns only the name projection, not the full user.
     */
    @GetMapping("/{id}/name")
    UserNameProj getUserName(@PathVariable final long id) {
        return userService.findUserNameById(id);
    }

    @DeleteMapping("/{id}")
    @SystemRoles(roles = {USER_DELETER})
    void deleteUser(@PathVariable final long id) {
        userService.delete(id);
    }

    /**
     * Removes the user's stored sessions without changing the status, whereas disable also sets
     * INACTIVE.
     */
    @DeleteMapping("/{id}/sessions")
    @SystemRoles(roles = {USER_DELETER, USER_CREATOR})
    void deleteUserSessions(@PathVariable final long id) {
        userService.deleteSessions(id);
    }

    @PutMapping("/{id}/failed-auth-attempts/reset")
    @SystemRoles(roles = {USER_CREATOR})
    void resetFailedAuthAttempts(@PathVariable final long id) {
        userService.resetFailedAttempts(id);
    }

    /**
     * Body validation runs before the service call, so a date that fails the FutureDate check
     * never reaches the update query.
     */
    @PutMapping("/{id}/mfa-starting-date")
    @SystemRoles(roles = {USER_CREATOR})
    void setMfaStartingDate(
            @PathVariable final long id,
            @Valid @RequestBody final MfaStartingDateRequest request
    ) {
        userService.setMfaStartingDate(id, request);
    }

    /**
     * Same lookup as GET /{id}, but for the caller's own id and without a role check.
     */
    @GetMapping("/me")
    User getCurrentUserInfo(@AuthenticationPrincipal final long userId) {
        return userService.findById(userId);
    }
}
