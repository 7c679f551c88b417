/*
 * REST endpoints under /trigger-cron for scheduled triggers. Each handler declares its access
 * rules through system-role and resource-role annotations, then hands the work to
 * TriggerCronService. The one exception is role assignment, which goes straight to
 * ResourceRoleService. Handlers that record who acted take the caller's id from the authentication
 * principal as a Long.
 */
package at.lorrorix.flowy.admin.features.trigger.cron;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.ResourceRoles;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.trigger.cron.models.TriggerCron;
import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerCronRequest;
import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.EventIdResponse;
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

@RestController
@RequestMapping("/trigger-cron")
@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
class TriggerCronController {

    /**
     * Does all trigger work except role assignment: create, update, enable, disable, list, lookup,
     * manual execution and delete.
     */
    private final TriggerCronService triggerCronService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Needs the TRIGGER_CREATOR system role plus USE permission on the process whose id is read
     * from the request body's processId.
     */
    @PostMapping
    @SystemRoles(roles = SystemRole.TRIGGER_CREATOR)
    @ResourceRole(resourceType = ResourceType.PROCESS, resourceIdPath = "triggerCronRequest.processId", permissionType = PermissionType.USE)
    TriggerCron createTriggerCron(@Valid @RequestBody final TriggerCronRequest triggerCronRequest) {
        return triggerCronService.create(triggerCronRequest);
    }

    /**
     * Two resource checks apply together: EDIT on this cron trigger, and USE on the process named
     * in the body. Pointing a trigger at a different process therefore needs rights on that
     * process too.
     */
    @PutMapping("/{id}")
    @ResourceRoles({
            @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.EDIT),
            @ResourceRole(resourceType = ResourceType.PROCESS, resourceIdPath = "triggerCronRequest.processId", permissionType = PermissionType.USE)
    })
    TriggerCron updateTriggerCron(@PathVariable final long id,
            @Valid @RequestBody final TriggerCronRequest triggerCronRequest) {
        return triggerCronService.update(id, triggerCronRequest);
    }

    /**
     * A GET that changes state. The authenticated user id is passed on so the service can record
     * who enabled the trigger.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.EDIT)
    FlowyId enableTriggerCron(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerCronService.enable(id, userId);
    }

    /**
     * Mirrors enable. It needs the same EDIT permission and also forwards the caller's id.
     */
    @GetMapping("/{id}/disable")
    @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.EDIT)
    FlowyId disableTriggerCron(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerCronService.disable(id, userId);
    }

    /**
     * Has no resource-role annotation. The caller's id goes to the service list operation, which
     * receives it together with the search filters.
     */
    @GetMapping
    PageResponse<TriggerCron> getTriggerCrons(@Valid final TriggerSearchRequest request,
            @AuthenticationPrincipal final Long userId) {
        return triggerCronService.list(userId, request);
    }

    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.VIEW)
    TriggerCron getTriggerCronById(@PathVariable final long id) {
        return triggerCronService.getById(id);
    }

    /**
     * Needs EDIT, not VIEW, because it starts a run. The response carries the id of the event that
     * was created.
     */
    @GetMapping("/{id}/execute")
    @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.EDIT)
    EventIdResponse execute(@PathVariable final long id) {
        return triggerCronService.execute(id);
    }

    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.TRIGGER_DELETER)
    DeleteResourceResult deleteCronTrigger(@PathVariable final long id, final DeleteForceRequest request) {
        return triggerCronService.delete(id, request.getForce());
    }

    /**
     * Replaces the trigger's resource roles through ResourceRoleService directly, so
     * TriggerCronService and its cache are not involved.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.TRIGGER_CRON, permissionType = PermissionType.EDIT)
    void updateTriggerCronRoles(@PathVariable final long id, @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
        resourceRoleService.update(id, ResourceType.TRIGGER_CRON, resourceRolesRequest.getRoles());
    }

}
