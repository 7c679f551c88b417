/*
 * Maps the /library REST endpoints for creating, editing, uploading, downloading, enabling,
 * disabling, listing, reading and deleting libraries, and for updating their resource roles. Each
 * handler calls the library service, or the resource role service for roles, and adds no logic of
 * its own. Access is declared per method. Create and delete need system roles, and the other
 * id-based endpoints need EDIT or VIEW permission on the path id. The list endpoint has no
 * annotation and instead relies on the repository to filter by the caller's roles.
 */
package at.lorrorix.flowy.admin.features.library;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.library.models.Library;
import at.lorrorix.flowy.admin.features.library.models.LibraryRoles;
import at.lorrorix.flowy.admin.features.library.requests.LibrariesRequest;
import at.lorrorix.flowy.admin.features.library.requests.LibraryRequest;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.models.ArtifactInformation;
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

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/library")
@RequiredArgsConstructor
class LibraryController {
    private final LibraryService libraryService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Needs the library creator system role, not a permission on an existing library, because no
     * id exists yet.
     */
    @PostMapping
    @SystemRoles(roles = SystemRole.LIBRARY_CREATOR)
    FlowyId createLibrary(@Valid @RequestBody LibraryRequest request) {
        return libraryService.create(request);
    }

    @PutMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.EDIT)
    FlowyId updateLibrary(@PathVariable long id, @Valid @RequestBody LibraryRequest request) {
        return libraryService.update(id, request);
    }

    /**
     * Takes a multipart form with the binary in the field named file, and passes on the
     * authenticated user id.
     */
    @PostMapping(value = "/{id}/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.EDIT)
    ArtifactInformation uploadLibrary(
            @PathVariable long id,
            @AuthenticationPrincipal Long userId,
            @RequestParam("file") MultipartFile multipartFile
    ) {
        return libraryService.upload(id, userId, multipartFile);
    }

    /**
     * Returns the raw bytes in the ResponseEntity that the service builds.
     */
    @GetMapping("/{id}/download")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.VIEW)
    ResponseEntity<byte[]> downloadLibrary(@PathVariable long id) {
        return libraryService.download(id);
    }

    /**
     * Enable and disable are GET requests that change state. Both need EDIT permission and pass
     * the caller's id to the service.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.EDIT)
    FlowyId enableLibrary(@PathVariable long id, @AuthenticationPrincipal Long userId) {
        return libraryService.enable(id, userId);
    }

    @GetMapping("/{id}/disable")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.EDIT)
    FlowyId disableLibrary(@PathVariable long id, @AuthenticationPrincipal Long userId) {
        return libraryService.disable(id, userId);
    }

    /**
     * No role annotation here: the repository query limits non-super users to libraries granted to
     * their roles.
     */
    @GetMapping
    PageResponse<Library> getLibraries(@Valid LibrariesRequest searchRequest, @AuthenticationPrincipal Long userId) {
        return libraryService.list(userId, searchRequest);
    }

    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.VIEW)
    LibraryRoles getLibraryById(@PathVariable long id) {
        return libraryService.findById(id);
    }

    /**
     * Needs the library deleter system role. The force flag from the query parameters goes to the
     * service, which reports the outcome as a delete result.
     */
    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.LIBRARY_DELETER)
    DeleteResourceResult deleteLibrary(@PathVariable long id, DeleteForceRequest request) {
        return libraryService.delete(id, request.getForce());
    }

    /**
     * Sends the validated role list to the resource role service for this library id, typed as
     * LIBRARY.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.LIBRARY, permissionType = PermissionType.EDIT)
    void updateLibraryRoles(@PathVariable long id, @Valid @RequestBody ResourceRolesRequest resourceRolesRequest) {
        resourceRoleService.update(id, ResourceType.LIBRARY, resourceRolesRequest.getRoles());
    }
}
