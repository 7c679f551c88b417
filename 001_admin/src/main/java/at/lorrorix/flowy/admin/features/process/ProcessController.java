/*
 * Exposes process administration over HTTP under /process. Each handler unpacks path variables,
 * query-bound request objects, JSON bodies and the authenticated user id, passes them to
 * ProcessService, TriggerService or ResourceRoleService, and returns the result unchanged. Access
 * rules are declared per handler: ResourceRole annotations name the PROCESS resource with VIEW or
 * EDIT, and SystemRoles covers creating and deleting. The listing endpoint carries neither
 * annotation. The controller keeps no state between requests beyond its three injected services.
 */
package at.lorrorix.flowy.admin.features.process;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.process.models.FlowyProcess;
import at.lorrorix.flowy.admin.features.process.models.ProcessFull;
import at.lorrorix.flowy.admin.features.process.models.ProcessStatistics;
import at.lorrorix.flowy.admin.features.process.requests.ProcessRequest;
import at.lorrorix.flowy.admin.features.process.requests.SystemResourceSearchRequest;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.trigger.BaseTrigger;
import at.lorrorix.flowy.admin.features.trigger.TriggerService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.SearchByStatusRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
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

/**
 * This OpenAPI security requirement documents that the endpoints expect the X-Auth-Token scheme.
 */
@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequiredArgsConstructor
@RequestMapping("/process")
class ProcessController {

    /**
     * Handles creation, update, enabling, disabling, listing, statistics, lookup and deletion of
     * processes.
     */
    private final ProcessService processService;
    /**
     * Used only to replace the role assignments of a process.
     */
    private final ResourceRoleService resourceRoleService;
    /**
     * Used only to page the triggers attached to a process.
     */
    private final TriggerService triggerService;

    /**
     * The search request has no RequestBody annotation, so Spring binds it from query parameters
     * and validates it before the call.
     */
    @GetMapping("/{id}/trigger")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.VIEW)
    PageResponse<BaseTrigger> getTriggersByProcessId(@AuthenticationPrincipal final Long userId,
                                                     @Valid final SearchByStatusRequest request,
                                                     @PathVariable final long id) {
        // The path id, the caller's user id and the filter are passed on; paging and status
        // filtering happen in TriggerService.
        return triggerService.getTriggersByProcessId(id, userId, request);
    }

    /**
     * Gated by the PROCESS_CREATOR system role rather than a resource role, as no process id
     * exists yet to check against.
     */
    @PostMapping
    @SystemRoles(roles = SystemRole.PROCESS_CREATOR)
    ProcessFull createProcess(@Valid @RequestBody final ProcessRequest processRequest) {
        return processService.create(processRequest);
    }

    @PutMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.EDIT)
    ProcessFull updateProcess(@PathVariable final long id, @Valid @RequestBody final ProcessRequest processRequest) {
        return processService.update(id, processRequest);
    }

    /**
     * Enabling and disabling are both mapped to GET and declare EDIT on the process; each also
     * passes the caller's user id to the service.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.EDIT)
    FlowyId enableProcess(
            @PathVariable final long id,
            @AuthenticationPrincipal final Long userId
    ) {
        return processService.enable(id, userId);
    }

    @GetMapping("/{id}/disable")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.EDIT)
    FlowyId disableProcess(
            @PathVariable final long id,
            @AuthenticationPrincipal final Long userId
    ) {
        return processService.disable(id, userId);
    }

    /**
     * No role annotation here; the caller's user id goes to ProcessService.list together with the
     * query-bound search request.
     */
    @GetMapping
    PageResponse<FlowyProcess> getProcesses(
            @Valid final SystemResourceSearchRequest searchRequest,
            @AuthenticationPrincipal final Long userId
    ) {
        return processService.list(userId, searchRequest);
    }

    /**
     * Statistics declare EDIT rather than VIEW on the process.
     */
    @GetMapping("/{id}/statistics")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.EDIT)
    ProcessStatistics getProcessStatistics(@PathVariable final long id) {
        return processService.statistics(id);
    }

    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.VIEW)
    ProcessFull getProcessById(@PathVariable final long id) {
        return processService.findById(id);
    }

    /**
     * Gated by the PROCESS_DELETER system role. DeleteForceRequest has no annotation, so Spring
     * binds it from query parameters, and its force flag is passed straight to the service.
     */
    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.PROCESS_DELETER)
    DeleteResourceResult deleteProcess(@PathVariable final long id, final DeleteForceRequest request) {
        return processService.delete(id, request.getForce());
    }

    /**
     * The resource type is fixed to PROCESS here, so the path id is always treated as a process
     * id; the endpoint returns no body.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.PROCESS, permissionType = PermissionType.EDIT)
    void updateProcessRoles(
            @PathVariable final long id,
            @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest
    ) {
        resourceRoleService.update(id, ResourceType.PROCESS, resourceRolesRequest.getRoles());
    }
}
