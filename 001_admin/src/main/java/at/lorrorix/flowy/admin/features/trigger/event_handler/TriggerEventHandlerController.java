/*
 * REST endpoints under /trigger-event-handler to create, update, enable, disable, list, fetch and
 * delete event-handler triggers, and to replace their roles. Every handler delegates to
 * TriggerEventHandlerService except the roles endpoint, which calls ResourceRoleService directly.
 * Access requirements are declared per method with @SystemRoles and @ResourceRole. The class is
 * documented as needing the X-Auth-Token scheme, and @Valid inputs are validated before a handler
 * runs.
 */
package at.lorrorix.flowy.admin.features.trigger.event_handler;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.ResourceRoles;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.trigger.event_handler.models.TriggerEventHandler;
import at.lorrorix.flowy.admin.features.trigger.event_handler.models.TriggerEventHandlerFull;
import at.lorrorix.flowy.admin.features.trigger.event_handler.requests.TriggerEventHandlerRequest;
import at.lorrorix.flowy.admin.features.trigger.event_handler.requests.TriggerEventHandlerSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.services.ResourceRoleService;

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

@RestController
@AllArgsConstructor
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping("/trigger-event-handler")
class TriggerEventHandlerController {

    private final TriggerEventHandlerService triggerEventHandlerService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Declares the TRIGGER_CREATOR system role plus USE on the process whose id the resourceIdPath
     * reads from the body's processId.
     */
    @PostMapping
    @SystemRoles(roles = SystemRole.TRIGGER_CREATOR)
    @ResourceRole(
        resourceIdPath = "triggerEventHandlerRequest.processId",
        resourceType = ResourceType.PROCESS,
        permissionType = PermissionType.USE
    )
    TriggerEventHandlerFull createTriggerEventHandler(
        @Valid @RequestBody final TriggerEventHandlerRequest triggerEventHandlerRequest
    ) {
        return triggerEventHandlerService.create(triggerEventHandlerRequest);
    }

    /**
     * Declares two requirements together: EDIT on the event-handler trigger, with no
     * resourceIdPath given, and USE on the process named by the body's processId.
     */
    @PutMapping("/{id}")
    @ResourceRoles(
        {
            @ResourceRole(
                resourceType = ResourceType.TRIGGER_EVENT_HANDLER,
                permissionType = PermissionType.EDIT
            ),
            @ResourceRole(
                resourceIdPath = "triggerEventHandlerRequest.processId",
                resourceType = ResourceType.PROCESS,
                permissionType = PermissionType.USE
            ),
        }
    )
    TriggerEventHandlerFull updateTriggerEventHandler(
        @PathVariable final long id,
        @Valid @RequestBody final TriggerEventHandlerRequest triggerEventHandlerRequest
    ) {
        return triggerEventHandlerService.update(id, triggerEventHandlerRequest);
    }

    /**
     * Mapped to GET. The authenticated principal arrives as a Long user id and is passed with the
     * trigger id. The service's FlowyId is returned.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(resourceType = ResourceType.TRIGGER_EVENT_HANDLER, permissionType = PermissionType.EDIT)
    FlowyId enableTriggerEventHandler(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerEventHandlerService.enable(id, userId);
    }

    /**
     * Same EDIT requirement and arguments as enable, calling disable instead.
     */
    @GetMapping("/{id}/disable")
    @ResourceRole(resourceType = ResourceType.TRIGGER_EVENT_HANDLER, permissionType = PermissionType.EDIT)
    FlowyId disableTriggerEventHandler(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerEventHandlerService.disable(id, userId);
    }

    /**
     * Filters bind from query parameters. The caller's id goes to the service with them, and no
     * resource-role annotation is declared here.
     */
    @GetMapping
    PageResponse<TriggerEventHandler> getTriggerEventHandlers(
        @Valid final TriggerEventHandlerSearchRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerEventHandlerService.list(userId, request);
    }

    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.TRIGGER_EVENT_HANDLER, permissionType = PermissionType.VIEW)
    TriggerEventHandlerFull getTriggerEventHandlerById(@PathVariable final long id) {
        return triggerEventHandlerService.getById(id);
    }

    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.TRIGGER_DELETER)
    DeleteResourceResult deleteTriggerEventHandler(@PathVariable final long id, final DeleteForceRequest request) {
        return triggerEventHandlerService.delete(id, request.getForce());
    }

    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.TRIGGER_EVENT_HANDLER, permissionType = PermissionType.EDIT)
    void updateTriggerEventHandlerRoles(
        @PathVariable final long id,
        @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest
    ) {
        // Returns no body. The path id and the TRIGGER_EVENT_HANDLER type identify which resource
        // the new roles belong to.
        resourceRoleService.update(id, ResourceType.TRIGGER_EVENT_HANDLER, resourceRolesRequest.getRoles());
    }
}
