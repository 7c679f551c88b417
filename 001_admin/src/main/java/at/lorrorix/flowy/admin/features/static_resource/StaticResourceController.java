/*
 * Exposes static resources over REST under /static-resource, with each route handing its work to
 * StaticResourceService, or to ResourceRoleService for role assignment. Access is declared per
 * route: create and delete need a system role, routes addressing one resource by id need view or
 * edit permission on it, and the list route has no annotation and passes the caller's id on
 * instead. The caller's id comes from the authentication principal as a Long. A resource must be
 * created before a file can be uploaded to it, and download fails until an upload has stored a
 * file.
 */
package at.lorrorix.flowy.admin.features.static_resource;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResource;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResourceFull;
import at.lorrorix.flowy.admin.features.static_resource.requests.StaticResourceRequest;
import at.lorrorix.flowy.admin.features.static_resource.requests.StaticResourceSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The X-Auth-Token security requirement documents in OpenAPI that these routes expect that header.
 */
@RestController
@RequestMapping("/static-resource")
@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
class StaticResourceController {
    private final StaticResourceService staticResourceService;
    private final ResourceRoleService resourceRoleService;


    /**
     * Creation is guarded by a system-wide role rather than a per-resource permission, since no
     * resource id exists yet; the returned id is what the upload, enable and role routes take.
     */
    @SystemRoles(roles = SystemRole.STATIC_RESOURCE_CREATOR)
    @PostMapping
    FlowyId createStaticResource(@Valid @RequestBody StaticResourceRequest staticResourceRequest) {
        return staticResourceService.create(staticResourceRequest);
    }

    /**
     * Only name, status and type are taken from the body; the file bytes and content type change
     * solely through the upload route.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.EDIT)
    @PutMapping("/{id}")
    FlowyId updateStaticResource(@PathVariable long id,
                                 @Valid @RequestBody StaticResourceRequest staticResourceRequest) {
        return staticResourceService.update(id, staticResourceRequest);
    }

    /**
     * Accepts the multipart part named "file"; the service refuses inactive resources and content
     * types that don't fit the resource's type, and records the uploading user in history.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.EDIT)
    @PostMapping(value = "/{id}/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    FlowyId uploadStaticResourceFile(@PathVariable long id,
                                     @AuthenticationPrincipal Long userId,
                                     @RequestParam("file") MultipartFile multipartFile) {
        return staticResourceService.upload(id, userId, multipartFile);
    }

    /**
     * Returns the raw bytes with the stored content type and an attachment Content-Disposition;
     * view permission is enough.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.VIEW)
    @GetMapping("/{id}/download")
    ResponseEntity<byte[]> downloadStaticResourceFile(@PathVariable long id) {
        return staticResourceService.download(id);
    }

    /**
     * A status change behind a GET route, yet it requires edit permission; the caller's id goes
     * into the operation the service builds.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.EDIT)
    @GetMapping("/{id}/enable")
    FlowyId enableStaticResource(@PathVariable long id, @AuthenticationPrincipal Long userId) {
        return staticResourceService.enable(id, userId);
    }

    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.EDIT)
    @GetMapping("/{id}/disable")
    FlowyId disableStaticResource(@PathVariable long id, @AuthenticationPrincipal Long userId) {
        return staticResourceService.disable(id, userId);
    }

    /**
     * The search request is bound from query parameters and validated; with no permission
     * annotation, the user id is handed to the service together with the filter.
     */
    @GetMapping
    PageResponse<StaticResource> getStaticResources(@Valid StaticResourceSearchRequest staticResourceSearchRequest,
                                                    @AuthenticationPrincipal Long userId) {
        return staticResourceService.list(userId, staticResourceSearchRequest);
    }

    /**
     * Returns the resource together with its role assignments.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.VIEW)
    @GetMapping("/{id}")
    StaticResourceFull getStaticResourceById(@PathVariable long id) {
        return staticResourceService.findById(id);
    }

    @SystemRoles(roles = SystemRole.STATIC_RESOURCE_DELETER)
    @DeleteMapping("/{id}")
    DeleteResourceResult deleteStaticResource(@PathVariable long id, DeleteForceRequest request) {
        return staticResourceService.delete(id, request.getForce());
    }

    /**
     * Hands the requested roles to ResourceRoleService for this id under the STATIC_RESOURCE type,
     * without going through StaticResourceService.
     */
    @ResourceRole(resourceType = ResourceType.STATIC_RESOURCE, permissionType = PermissionType.EDIT)
    @PutMapping("/{id}/roles")
    void updateStaticResourceRoles(@PathVariable long id, @Valid @RequestBody ResourceRolesRequest resourceRolesRequest) {
        resourceRoleService.update(id, ResourceType.STATIC_RESOURCE, resourceRolesRequest.getRoles());
    }
}
