/*
 * Maps the /plugin REST endpoints, all documented as needing the X-Auth-Token header. Create and
 * delete declare a required system role. Per-plugin operations declare a required PLUGIN resource
 * permission: VIEW for reading, EDIT for changing. Role assignment goes directly to
 * ResourceRoleService, while every other call delegates to PluginService. The listing declares no
 * role and passes the caller's user id on with the search request.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.plugin.models.Plugin;
import at.lorrorix.flowy.admin.features.plugin.models.PluginRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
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
@RequiredArgsConstructor
@RestController
@RequestMapping("/plugin")
class PluginController {

    private final PluginService pluginService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Creation is annotated with a system role instead of a resource permission, since no plugin
     * id exists yet to check against.
     */
    @SystemRoles(roles = {SystemRole.PLUGIN_CREATOR})
    @PostMapping
    FlowyId createPlugin(@Valid @RequestBody final PluginRequest request) {
        return pluginService.create(request);
    }

    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.EDIT)
    @PutMapping("/{id}")
    FlowyId updatePlugin(@PathVariable final long id, @Valid @RequestBody final PluginRequest request) {
        return pluginService.update(id, request);
    }

    /**
     * Accepts a multipart upload in the form field "file" and answers with JSON describing the
     * stored artifact. The uploading user's id is passed along with the plugin id.
     */
    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.EDIT)
    @PostMapping(value = "/{pluginId}/jar", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    ArtifactInformation uploadPluginJar(
            @PathVariable final long pluginId,
            @AuthenticationPrincipal final Long userId,
            @RequestParam("file") final MultipartFile multipartFile
    ) {
        return pluginService.uploadJar(pluginId, userId, multipartFile);
    }

    /**
     * The service builds the whole response, including its body bytes and headers.
     */
    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.VIEW)
    @GetMapping("/{id}/jar")
    ResponseEntity<byte[]> downloadPluginJar(@PathVariable final long id) {
        return pluginService.downloadJar(id);
    }

    /**
     * Enabling and disabling are GET requests that need EDIT permission, and both record the
     * acting user's id.
     */
    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.EDIT)
    @GetMapping("/{id}/enable")
    FlowyId enablePlugin(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return pluginService.enable(id, userId);
    }

    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.EDIT)
    @GetMapping("/{id}/disable")
    FlowyId disablePlugin(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return pluginService.disable(id, userId);
    }

    /**
     * Search criteria are bound from query parameters and validated; the result is one page
     * together with its paging data.
     */
    @GetMapping
    PageResponse<Plugin> getPlugins(
            @Valid final ResourceSearchRequest searchRequest,
            @AuthenticationPrincipal final Long userId
    ) {
        return pluginService.list(userId, searchRequest);
    }

    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.VIEW)
    @GetMapping("/{id}")
    PluginRoles getPluginById(@PathVariable final long id) {
        return pluginService.findById(id);
    }

    @SystemRoles(roles = {SystemRole.PLUGIN_DELETER})
    @DeleteMapping("/{id}")
    DeleteResourceResult deletePlugin(@PathVariable final long id, final DeleteForceRequest request) {
        return pluginService.delete(id, request.getForce());
    }

    @ResourceRole(resourceType = ResourceType.PLUGIN, permissionType = PermissionType.EDIT)
    @PutMapping("/{id}/roles")
    void updatePluginRoles(
            @PathVariable final long id,
            @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest
    ) {
        // Replaces the plugin's role assignments through the shared resource-role service, tagged
        // with ResourceType.PLUGIN so the id is read as a plugin id.
        resourceRoleService.update(id, ResourceType.PLUGIN, resourceRolesRequest.getRoles());
    }
}
