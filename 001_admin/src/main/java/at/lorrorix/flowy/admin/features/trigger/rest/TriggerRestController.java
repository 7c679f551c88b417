/*
 * Exposes the REST trigger admin API under /trigger-rest and hands each call to
 * TriggerRestService, except role updates, which go straight to ResourceRoleService. Access is
 * declared per endpoint with system-role and resource-role annotations. Create and update also
 * name USE permission on the process given in the request body, so the process is checked as well
 * as the trigger. The authenticated principal arrives as a Long user id and is passed on to most
 * service calls.
 */
package at.lorrorix.flowy.admin.features.trigger.rest;

import static at.lorrorix.flowy.core.enums.PermissionType.EDIT;
import static at.lorrorix.flowy.core.enums.PermissionType.USE;
import static at.lorrorix.flowy.core.enums.PermissionType.VIEW;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS;
import static at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_REST;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.ResourceRoles;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRest;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestExists;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestFull;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestCheckRequest;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestRequest;
import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.services.ResourceRoleService;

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

@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
@RestController
@RequestMapping("/trigger-rest")
class TriggerRestController {

    private final TriggerRestService triggerRestService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Creating needs the TRIGGER_CREATOR system role plus USE on the target process, whose id the
     * annotation reads from the request body's processId.
     */
    @PostMapping
    @SystemRoles(roles = SystemRole.TRIGGER_CREATOR)
    @ResourceRole(
        permissionType = USE,
        resourceType = PROCESS,
        resourceIdPath = "triggerRestRequest.processId"
    )
    TriggerRestFull createTriggerRest(
        @RequestBody @Valid final TriggerRestRequest triggerRestRequest,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerRestService.create(userId, triggerRestRequest);
    }

    /**
     * Two checks apply: EDIT on this trigger and USE on the process in the body, so moving a
     * trigger to another process needs rights on the new one.
     */
    @PutMapping("/{id}")
    @ResourceRoles({
        @ResourceRole(
            permissionType = EDIT,
            resourceType = TRIGGER_REST
        ),
        @ResourceRole(
            permissionType = USE,
            resourceType = PROCESS,
            resourceIdPath = "triggerRestRequest.processId"
        )
    })
    TriggerRestFull updateTriggerRest(
        @PathVariable final long id,
        @RequestBody @Valid final TriggerRestRequest triggerRestRequest,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerRestService.update(userId, id, triggerRestRequest);
    }

    /**
     * Enable and disable are plain GETs guarded only by EDIT on the trigger; the service takes the
     * trigger id before the user id here, unlike create and update.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(
        permissionType = EDIT,
        resourceType = TRIGGER_REST
    )
    FlowyId enableTriggerRest(
        @PathVariable final long id,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerRestService.enable(id, userId);
    }

    @GetMapping("/{id}/disable")
    @ResourceRole(
        permissionType = EDIT,
        resourceType = TRIGGER_REST
    )
    FlowyId disableTriggerRest(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerRestService.disable(id, userId);
    }

    /**
     * No role annotation is declared on the listing; the caller's id is handed to the service
     * along with the search filters bound from query parameters.
     */
    @GetMapping
    PageResponse<TriggerRest> getTriggerRests(
        @Valid final TriggerRestSearchRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerRestService.list(userId, request);
    }

    @GetMapping("/{id}")
    @ResourceRole(
        permissionType = VIEW,
        resourceType = TRIGGER_REST
    )
    TriggerRestFull getTriggerRestById(
        @AuthenticationPrincipal final Long userId,
        @PathVariable final long id
    ) {
        return triggerRestService.getById(userId, id);
    }

    /**
     * Uses the same system role as creation and needs no existing trigger, so it can be called
     * before one is created.
     */
    @GetMapping("/check")
    @SystemRoles(roles = SystemRole.TRIGGER_CREATOR)
    TriggerRestExists triggerRestCheck(
        @Valid final TriggerRestCheckRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return triggerRestService.check(userId, request);
    }

    /**
     * Deleting needs only the TRIGGER_DELETER system role and passes no user id; the force flag
     * comes from query parameters bound into DeleteForceRequest.
     */
    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.TRIGGER_DELETER)
    DeleteResourceResult deleteRestTrigger(@PathVariable final long id, final DeleteForceRequest request) {
        return triggerRestService.delete(id, request.getForce());
    }

    /**
     * Writes the submitted roles for this trigger through ResourceRoleService directly, without
     * going through TriggerRestService.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(
        permissionType = EDIT,
        resourceType = TRIGGER_REST
    )
    void updateTriggerRestRoles(
        @PathVariable final long id,
        @RequestBody @Valid final ResourceRolesRequest resourceRolesRequest
    ) {
        resourceRoleService.update(id, TRIGGER_REST, resourceRolesRequest.getRoles());
    }
}
