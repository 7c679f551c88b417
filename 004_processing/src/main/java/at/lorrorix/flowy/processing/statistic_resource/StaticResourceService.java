/*
 * Serves a stored static resource's bytes as a download after checking that the caller may read
 * it. getStaticResource validates the name, loads the entity by name, resolves the optional
 * session token to a user id and hands both ids to checkAuth, which either returns or throws an
 * HttpException carrying the status. Only after access passes are missing file content and
 * inactive status turned into 404; otherwise the response carries the stored content type, an
 * attachment disposition and the byte length. The class-level @Transactional wraps each call's
 * lookups and last-login update in one transaction.
 */
package at.lorrorix.flowy.processing.statistic_resource;

import at.lorrorix.flowy.core.entities.BaseEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.ResponseEntity.BodyBuilder;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static lombok.AccessLevel.PRIVATE;

@Service
@Transactional
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class StaticResourceService {

    AuthCoreService authCoreService;
    ResourceRoleRepository resourceRoleRepository;
    UserRoleRepository userRoleRepository;
    UserRepository userRepository;
    StaticResourceProcessingRepository staticResourceRepository;

    ResponseEntity<byte[]> getStaticResource(@NonNull final StaticResourceGetRequest request, final String authToken) {
        validateRequest(request);
        final Optional<StaticResourceEntity> staticResourceOptional = staticResourceRepository.findByName(request.getName());
        // The token is only resolved when present; an unknown session id and a missing header both
        // yield a null user id, which checkAuth treats as anonymous.
        checkAuth(staticResourceOptional.map(BaseEntity::getId).orElse(null), authToken == null ? null : authCoreService.getUserIdBySessionId(authToken).orElse(null));

        // checkAuth throws whenever the resource id is null, so reaching here means the name
        // lookup returned an entity.
        final var staticResource = staticResourceOptional.get();
        // Checked after authorization, so a caller without access gets 401 or 403 rather than
        // learning that the file is empty or inactive.
        if (staticResource.getFile() == null || ActiveStatus.INACTIVE.equals(staticResource.getStatus())) {
            throw new HttpException(HttpStatus.NOT_FOUND);
        }

        BodyBuilder result = ResponseEntity
                .ok()
                .contentType(MediaType.valueOf(staticResource.getContentType()));
        // The disposition is attachment, and the filename is the resource's stored name.
        result.header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(staticResource.getName()).build().toString());
        result.contentLength(staticResource.getFile().length);
        return result.body(staticResource.getFile());
    }

    private void validateRequest(@NonNull final StaticResourceGetRequest request) {
        // The name check runs before any repository call, so a blank name never reaches the
        // database.
        if (request.getName() == null || request.getName().isEmpty()) {
            final var error = request.getName() == null ? "Must not be null" : "Must not be empty";
            throw new HttpException(HttpStatus.BAD_REQUEST, "Validation failed", Map.of("field", "name", "error", error));
        }
    }

    /**
     * Statuses come out by case: missing resource gives 401 for anonymous callers and 404 for
     * signed-in ones; a resource with an UNAUTHENTICATED role is open to all; otherwise anonymous
     * callers get 401, and signed-in callers pass if the resource has no roles, has an
     * AUTHENTICATED role, or shares a USE or EDIT role with them, else 403.
     */
    private void checkAuth(final Long staticResourceId, final Long userId) {
        if (staticResourceId == null) {
            if (userId == null) {
                throw new HttpException(HttpStatus.UNAUTHORIZED);
            } else {
                throw new HttpException(HttpStatus.NOT_FOUND);
            }
        }

        final var hasUnauthenticatedRole = resourceRoleRepository.existBy(SystemRole.UNAUTHENTICATED, staticResourceId, ResourceType.STATIC_RESOURCE);
        if (hasUnauthenticatedRole) {
            // This open path returns before the last-login update, so reading public resources
            // never touches the user record.
            return;
        }
        if (userId == null) {
            throw new HttpException(HttpStatus.UNAUTHORIZED);
        }

        final var resourceRoles = resourceRoleRepository.findByResourceIdAndResourceType(staticResourceId, ResourceType.STATIC_RESOURCE);
        // The AUTHENTICATED match compares the role entity's name with the enum constant's name,
        // so the stored role name must equal it exactly.
        if (resourceRoles.isEmpty() || resourceRoles.stream().anyMatch(r -> SystemRole.AUTHENTICATED.name().equals(r.getRole().getName()))) {
            userRepository.updateLastLogin(userId);
            return;
        }
        // Only USE and EDIT grants count. Example: roles (id 3, USE) and (id 5, EDIT) plus one
        // with any other permission type give {3, 5}, and the user passes if they hold role 3 or
        // 5.
        final Set<Long> rolesIds = resourceRoles.stream().filter(rre -> rre.getPermissionType() == PermissionType.USE || rre.getPermissionType() == PermissionType.EDIT)
                .map(rre -> rre.getRole().getId())
                .collect(Collectors.toSet());
        // An empty id set skips the membership query and falls through to 403.
        if (!rolesIds.isEmpty() && userRoleRepository.existsByUserIdAndRoleIdIn(userId, rolesIds)) {
            userRepository.updateLastLogin(userId);
            return;
        }
        throw new HttpException(HttpStatus.FORBIDDEN);
    }

}
