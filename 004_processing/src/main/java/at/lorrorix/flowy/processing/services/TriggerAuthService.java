/*
 * Decides whether a caller may run a REST or an MCP trigger, returning normally on success and
 * throwing HttpException with 401 or 403 otherwise. Both entry points let the call through at once
 * when the trigger has the UNAUTHENTICATED system role. Otherwise they resolve a user id from
 * request headers and match that user against the trigger's resource roles in checkResourceRoles,
 * which also records the last login on success. The REST path tries an X-Auth-Token session first
 * and Basic API-key credentials second, storing the id on the request. The MCP path accepts only
 * X-Auth-Token and lets super users through before any role lookup.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;
import at.lorrorix.flowy.processing.models.RestTriggerRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
@Slf4j
public class TriggerAuthService {

    private final AuthCoreService authCoreService;
    private final ResourceRoleRepository resourceRoleRepository;
    private final UserRoleRepository userRoleRepository;
    private final UserRepository userRepository;

    /**
     * HttpException does not mark the transaction for rollback, so a 401 or 403 thrown here leaves
     * the surrounding transaction committable.
     */
    @Transactional(noRollbackFor = HttpException.class)
    public void checkRestAuth(final TriggerRestCache triggerRest, final RestTriggerRequest request) {
        log.debug("REST TRIGGER check authorization: [{}]", triggerRest.getUrl());

        final var hasUnauthenticatedRole =
            resourceRoleRepository.existBy(SystemRole.UNAUTHENTICATED, triggerRest.getId(), ResourceType.TRIGGER_REST);

        if (hasUnauthenticatedRole) {
            return;
        }

        // The token check must run first: when it sets a user id, checkBasicAuthorization returns
        // at once, so a valid session wins over Basic credentials.
        checkXAuthTokenAuthorization(request);
        checkBasicAuthorization(triggerRest.isBasicAccessAuthentication(), request);

        // Reached when neither header yielded a user, including when Basic auth is disabled for
        // this trigger and no valid token was sent.
        if (request.getUserId() == null) {
            throw new HttpException(HttpStatus.UNAUTHORIZED);
        }

        final var resourceRoleEntities =
            resourceRoleRepository.findByResourceIdAndResourceType(triggerRest.getId(), ResourceType.TRIGGER_REST);

        // Access here depends only on the trigger's resource roles; this path makes no super-user
        // check.
        if (checkResourceRoles(resourceRoleEntities, request.getUserId())) {
            return;
        }

        throw new HttpException(HttpStatus.FORBIDDEN);
    }

    @Transactional(noRollbackFor = HttpException.class)
    public void checkMcpAuth(@NonNull final TriggerMcpCache triggerMcp, @NonNull final HttpServletRequest request) {
        log.debug("MCP TRIGGER check authorization: [{}]", triggerMcp.getUrl());

        final var hasUnauthenticatedRole =
            resourceRoleRepository.existBy(SystemRole.UNAUTHENTICATED, triggerMcp.getId(), ResourceType.TRIGGER_MCP);

        if (hasUnauthenticatedRole) {
            return;
        }

        // Copies the servlet headers into a map so the same case-insensitive lookup used for REST
        // requests applies here.
        final var headers = getHeaders(request);

        final var userId = getUserIdByXAuthToken(headers);

        if (userId == null) {
            throw new HttpException(HttpStatus.UNAUTHORIZED);
        }

        // Super users skip the resource-role lookup entirely, but their last login is still
        // recorded.
        final var isSuperUser = userRoleRepository.existsByUserIdAndRoleName(userId, SystemRole.SUPER_USER.name());
        if (isSuperUser) {
            userRepository.updateLastLogin(userId);
            return;
        }

        final var resourceRoleEntities =
            resourceRoleRepository.findByResourceIdAndResourceType(triggerMcp.getId(), ResourceType.TRIGGER_MCP);

        if (checkResourceRoles(resourceRoleEntities, userId)) {
            return;
        }

        throw new HttpException(HttpStatus.FORBIDDEN);
    }

    /**
     * Grants access when the trigger has no roles at all or has the AUTHENTICATED role, otherwise
     * only when the user holds a role given USE or EDIT permission; other permission types are
     * ignored. For example, entries (role 3, USE) and (role 5, EDIT) yield {3, 5}, so a user
     * holding role 5 passes. Last login is updated only on a true result.
     */
    private boolean checkResourceRoles(@NonNull final List<ResourceRoleEntity> resourceRoleEntities, final long userId) {
        if (resourceRoleEntities.isEmpty() || resourceRoleEntities.stream().anyMatch(r -> SystemRole.AUTHENTICATED.name().equals(r.getRole().getName()))) {
            userRepository.updateLastLogin(userId);
            return true;
        }

        final var rolesIds = resourceRoleEntities.stream()
            .filter(rre -> rre.getPermissionType() == PermissionType.USE || rre.getPermissionType() == PermissionType.EDIT)
            .map(rre -> rre.getRole().getId())
            .collect(Collectors.toSet());

        // Every entry carries another permission type, so no user can match and the repository
        // query is skipped.
        if (rolesIds.isEmpty()) {
            return false;
        }

        if (userRoleRepository.existsByUserIdAndRoleIdIn(userId, rolesIds)) {
            userRepository.updateLastLogin(userId);
            return true;
        }

        return false;
    }

    private void checkXAuthTokenAuthorization(final RestTriggerRequest request) {
        log.debug("X-Auth-Token authorization started");

        final var xAuthTokenHeader = request.getHeaders().get(getKey(request.getHeaders(), "x-auth-token"));

        if (xAuthTokenHeader != null) {
            log.debug("X-Auth-Token header was found");

            final var userIdOptional = authCoreService.getUserIdBySessionId(xAuthTokenHeader.toString());
            userIdOptional.ifPresent(userId -> {
                log.debug("X-Auth-Token authorization for the user with [{}] id was successful", userId);
                request.setUserId(userId);
            });
        }
    }

    @Nullable
    private Long getUserIdByXAuthToken(@NonNull final Map<String, Object> headers) {
        log.debug("X-Auth-Token authorization started");

        final var xAuthTokenHeader = headers.get(getKey(headers, "x-auth-token"));

        if (xAuthTokenHeader != null) {
            log.debug("X-Auth-Token header was found");

            final var userIdOptional = authCoreService.getUserIdBySessionId(xAuthTokenHeader.toString());
            if (userIdOptional.isPresent()) {
                log.debug("X-Auth-Token authorization for the user with [{}] id was successful", userIdOptional.get());

                return userIdOptional.get();
            }
        }
        return null;
    }

    /**
     * Each header maps to its single value as a String, or to a list when it has several values; a
     * header with no values becomes an empty list.
     */
    private Map<String, Object> getHeaders(@NonNull final HttpServletRequest httpServletRequest) {
        final HashMap<String, Object> headers = new HashMap<>();

        final var headerNames = httpServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final var key = headerNames.nextElement();
            final var values = Collections.list(httpServletRequest.getHeaders(key));
            if (values.size() == 1) {
                headers.put(key, values.get(0));
            } else {
                headers.put(key, new ArrayList<>(values));
            }
        }
        return headers;
    }

    private void checkBasicAuthorization(final boolean isBasicAccessAuthentication, final RestTriggerRequest request) {
        log.debug("Basic authorization started");

        // Skipped when the trigger disables Basic auth or a session already set a user id, so
        // Basic credentials never override a session.
        if (Boolean.FALSE.equals(isBasicAccessAuthentication) || request.getUserId() != null) {
            log.debug("Basic authorization is disabled or the user with id [%s] already authorized".formatted(request.getUserId()));
            return;
        }

        final var authorizationHeader = request.getHeaders().get(getKey(request.getHeaders(), "Authorization"));
        if (authorizationHeader == null) {
            log.debug("The authorization header was not found");
            return;
        }

        final var authorizationHeaderString = authorizationHeader.toString();

        // The prefix check is case-sensitive, so a header starting with "basic" is ignored.
        if (!authorizationHeaderString.startsWith("Basic")) {
            log.debug("The authorization header was not BASIC");
            return;
        }

        final var base64Credentials = authorizationHeaderString.substring("Basic".length()).trim();

        byte[] credDecoded;
        try {
            // The decoder throws IllegalArgumentException on malformed input; the failure is
            // logged and the request stays without a user, ending in 401.
            credDecoded = Base64.getDecoder().decode(base64Credentials);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

        // Splits at the first colon only, so a decoded value "key:pa:ss" gives "key" and "pa:ss";
        // a value without a colon gives one element and is rejected below.
        final var credentials = new String(credDecoded, StandardCharsets.UTF_8).split(":", 2);

        if (credentials.length < 2) {
            log.debug("Basic credentials are not valid");
            return;
        }

        authCoreService.validateByApiKey(credentials[0], credentials[1])
            .ifPresent(request::setUserId);
    }

    @NonNull
    private String getKey(@NonNull final Map<String, Object> headers, @NonNull final String headerName) {
        return headers.keySet().stream()
            .filter(h -> h.equalsIgnoreCase(headerName))
            .findFirst()
            .orElse(headerName);
    }
}
