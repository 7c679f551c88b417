/*
 * REST endpoints under /storage that list, create, update, delete and read storage entries, each
 * delegating to StorageService. The caller's user id comes from the authentication principal and
 * is passed on for the per-process permission checks. The X-Auth-Token security scheme is declared
 * for every endpoint.
 */
package at.lorrorix.flowy.admin.features.storage;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.features.storage.models.Storage;
import at.lorrorix.flowy.admin.features.storage.models.StorageFull;
import at.lorrorix.flowy.admin.features.storage.requests.StorageSearchRequest;
import at.lorrorix.flowy.admin.features.storage.requests.StorageUpsertRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/storage")
@AllArgsConstructor
class StorageController {

    private final StorageService storageService;

    @GetMapping
    PageResponse<Storage> getStorages(
            @Valid final StorageSearchRequest request,
            @AuthenticationPrincipal final long userId
    ) {
        return this.storageService.getStorages(request, userId);
    }

    @PostMapping
    @ResourceRole(
            resourceIdPath = "request.processId",
            resourceType = ResourceType.PROCESS,
            permissionType = PermissionType.USE
    )
    Storage createStorage(@Valid @RequestBody final StorageUpsertRequest request) {
        return this.storageService.create(request);
    }

    @PutMapping("/{id}")
    @ResourceRole(
            resourceIdPath = "request.processId",
            resourceType = ResourceType.PROCESS,
            permissionType = PermissionType.USE
    )
    Storage updateStorage(
            @PathVariable final long id,
            @Valid @RequestBody final StorageUpsertRequest request,
            @AuthenticationPrincipal final long userId
    ) {
        return this.storageService.update(id, request, userId);
    }

    @DeleteMapping("/{id}")
    void deleteStorage(@PathVariable final long id, @AuthenticationPrincipal final long userId) {
        this.storageService.delete(id, userId);
    }

    @GetMapping("/{id}")
    StorageFull getStorageById(@PathVariable final long id, @AuthenticationPrincipal final long userId) {
        return this.storageService.findById(id, userId);
    }

}
