/*
 * REST endpoints under /trigger-messaging for creating, updating, enabling, disabling, listing,
 * fetching and deleting messaging triggers, for updating their roles, and for listing the
 * available messaging service types. Each handler passes its arguments straight to
 * TriggerMessagingService, except the role update, which goes to ResourceRoleService. Access rules
 * are set by annotations on each handler, and the X-Auth-Token security requirement is declared
 * for the API docs.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.ResourceRoles;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.trigger.messaging.models.TriggerMessaging;
import at.lorrorix.flowy.admin.features.trigger.messaging.requests.TriggerMessagingRequest;
import at.lorrorix.flowy.admin.features.trigger.messaging.requests.TriggerMessagingSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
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

import static at.lorrorix.flowy.core.enums.PermissionType.EDIT;
import static at.lorrorix.flowy.core.enums.PermissionType.USE;
import static at.lorrorix.flowy.core.enums.PermissionType.VIEW;
import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS;
import static at.lorrorix.flowy.core.enums.ResourceType.TRIGGER_MESSAGING;
import static at.lorrorix.flowy.core.enums.SystemRole.TRIGGER_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.TRIGGER_DELETER;

@RestController
@AllArgsConstructor
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping("/trigger-messaging")
class TriggerMessagingController {
    /**
     * Both dependencies arrive through the Lombok all-args constructor, which Spring uses for
     * injection.
     */
    private final TriggerMessagingService triggerMessagingService;
    private final ResourceRoleService resourceRoleService;

    /**
     * Creation requires the TRIGGER_CREATOR system role plus USE on the process named by processId
     * in the request body, and the validated body goes straight to the service.
     */
    @PostMapping
    @SystemRoles(roles = TRIGGER_CREATOR)
    @ResourceRole(resourceIdPath = "triggerMessagingRequest.processId", resourceType = PROCESS, permissionType = USE)
    TriggerMessaging createTriggerMessaging(@Valid @RequestBody final TriggerMessagingRequest triggerMessagingRequest) {
        return triggerMessagingService.create(triggerMessagingRequest);
    }

    /**
     * Update carries two resource roles: EDIT on this messaging trigger and, as on create, USE on
     * the process in the body.
     */
    @PutMapping("/{id}")
    @ResourceRoles({
            @ResourceRole(resourceType = TRIGGER_MESSAGING, permissionType = EDIT),
            @ResourceRole(resourceIdPath = "triggerMessagingRequest.processId", resourceType = PROCESS, permissionType = USE)
    })
    TriggerMessaging updateTriggerMessaging(@PathVariable final long id,
                                            @Valid @RequestBody final TriggerMessagingRequest triggerMessagingRequest) {
        return triggerMessagingService.update(id, triggerMessagingRequest);
    }

    /**
     * Enable and disable are GET requests that pass the authenticated caller's id to the service
     * and return a FlowyId rather than the full trigger.
     */
    @GetMapping("/{id}/enable")
    @ResourceRole(resourceType = TRIGGER_MESSAGING, permissionType = EDIT)
    FlowyId enableTriggerMessaging(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerMessagingService.enable(id, userId);
    }

    @GetMapping("/{id}/disable")
    @ResourceRole(resourceType = TRIGGER_MESSAGING, permissionType = EDIT)
    FlowyId disableTriggerMessaging(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
        return triggerMessagingService.disable(id, userId);
    }

    @GetMapping
    PageResponse<TriggerMessaging> getTriggerMessagings(@Valid final TriggerMessagingSearchRequest request,
                                                        @AuthenticationPrincipal final Long userId) {
        return triggerMessagingService.list(userId, request);
    }

    /**
     * Fetching one trigger needs only VIEW on it, while update, enable and disable ask for EDIT.
     */
    @GetMapping("/{id}")
    @ResourceRole(resourceType = TRIGGER_MESSAGING, permissionType = VIEW)
    TriggerMessaging getTriggerMessagingById(@PathVariable final long id) {
        return triggerMessagingService.getById(id);
    }

    /**
     * Deletion is gated by the TRIGGER_DELETER system role alone, with no resource role. The force
     * flag comes from query parameters bound into DeleteForceRequest.
     */
    @DeleteMapping("/{id}")
    @SystemRoles(roles = TRIGGER_DELETER)
    DeleteResourceResult deleteMessagingTrigger(@PathVariable final long id, final DeleteForceRequest request) {
        return triggerMessagingService.delete(id, request.getForce());
    }

    /**
     * Role changes need the same EDIT permission as updates and skip TriggerMessagingService,
     * storing the roles for this id under the TRIGGER_MESSAGING resource type, with no response
     * body.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = TRIGGER_MESSAGING, permissionType = EDIT)
    void updateTriggerMessagingRoles(@PathVariable final long id,
                                     @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
        resourceRoleService.update(id, TRIGGER_MESSAGING, resourceRolesRequest.getRoles());
    }

    /**
     * Returns the messaging service types from the service as a JSON array, with no role
     * annotation.
     */
    @GetMapping("/services")
    MessagingServiceType[] getTriggerMessagingServices() {
        return triggerMessagingService.getServices();
    }
}
