/*
 * REST endpoints under /validation-rule for creating, editing, listing, reading and deleting
 * rules, replacing their role assignments and listing their usages. Each handler passes its input
 * to ValidationRuleService, except role updates, which go to ResourceRoleService. Create and
 * delete are tagged with system roles, and the id-based reads and edits are tagged with VIEW or
 * EDIT resource roles on the rule. Listing carries no such annotation but passes the caller's id
 * on.
 */
package at.lorrorix.flowy.admin.features.validation_rule;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.validation_rule.models.ValidationRule;
import at.lorrorix.flowy.admin.features.validation_rule.requests.SearchValidationRuleRequest;
import at.lorrorix.flowy.admin.features.validation_rule.requests.ValidationRuleRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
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

@RequiredArgsConstructor
@RestController
@RequestMapping("/validation-rule")
@SecurityRequirement(name = "X-Auth-Token")
class ValidationRuleController {

    private final ValidationRuleService validationRuleService;
    /**
     * Used only by the roles endpoint, which passes it the rule id together with the
     * VALIDATION_RULE type.
     */
    private final ResourceRoleService resourceRoleService;

    @PostMapping
    @SystemRoles(roles = SystemRole.VALIDATION_RULE_CREATOR)
    ValidationRule createValidationRule(@Valid @RequestBody final ValidationRuleRequest request) {
        return validationRuleService.create(request);
    }

    @PutMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.VALIDATION_RULE, permissionType = PermissionType.EDIT)
    ValidationRule updateValidationRule(@PathVariable final long id, @Valid @RequestBody final ValidationRuleRequest request) {
        return validationRuleService.update(id, request);
    }

    /**
     * Search filters bind from query parameters, and the caller's id goes to the service along
     * with them.
     */
    @GetMapping
    PageResponse<ValidationRule> getValidationRules(@Valid final SearchValidationRuleRequest request, @AuthenticationPrincipal final Long userId) {
        return validationRuleService.list(userId, request);
    }

    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.VALIDATION_RULE, permissionType = PermissionType.VIEW)
    ValidationRule getValidationRuleById(@PathVariable final long id) {
        return validationRuleService.findById(id);
    }

    @DeleteMapping("/{id}")
    @SystemRoles(roles = SystemRole.VALIDATION_RULE_DELETER)
    DeleteResourceResult deleteValidationRule(@PathVariable final long id, final DeleteForceRequest request) {
        return validationRuleService.delete(id, request.getForce());
    }

    /**
     * Hands the new roles to ResourceRoleService with the rule id and the VALIDATION_RULE type;
     * changing a rule's roles needs the same EDIT permission as editing the rule itself.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.VALIDATION_RULE, permissionType = PermissionType.EDIT)
    void updateValidationRuleRoles(@PathVariable final long id, @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
        resourceRoleService.update(id, ResourceType.VALIDATION_RULE, resourceRolesRequest.getRoles());
    }

    /**
     * Needs VIEW on the rule itself. The caller's id goes to the service, whose repository offers
     * both an unrestricted usage query and one limited to the user's roles.
     */
    @GetMapping("/{id}/usages")
    @ResourceRole(resourceType = ResourceType.VALIDATION_RULE, permissionType = PermissionType.VIEW)
    PageResponse<Usage> getValidationRuleUsagesById(@PathVariable final long id, @AuthenticationPrincipal final Long userId, @Valid final PageableRequest request) {
        return validationRuleService.getValidationRuleUsagesById(id, userId, request);
    }
}
