/*
 * REST endpoints under /translation for global translations. Each handler binds and validates its
 * input, leaves authorization to the role annotations and delegates directly to
 * TranslationService, which also keeps the translation cache in step. The security requirement
 * declares the X-Auth-Token scheme for the API documentation.
 */
package at.lorrorix.flowy.admin.features.translation;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;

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
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping("/translation")
@AllArgsConstructor
class TranslationController {

    private final TranslationService translationService;

    @GetMapping
    PageResponse<TextTranslation> getTranslations(
        @Valid final SearchByNameRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return translationService.list(userId, request);
    }

    /**
     * Creating requires the TEMPLATE_CREATOR system role; a resource-level check cannot apply here
     * because no translation id exists yet.
     */
    @PostMapping
    @SystemRoles(roles = { SystemRole.TEMPLATE_CREATOR })
    TextTranslation createTranslation(@Valid @RequestBody final TranslationRequest request) {
        return translationService.create(request);
    }

    /**
     * Updating requires EDIT permission on the addressed GLOBAL_TRANSLATION resource.
     */
    @PutMapping("/{translationId}")
    @ResourceRole(resourceType = ResourceType.GLOBAL_TRANSLATION, permissionType = PermissionType.EDIT)
    TextTranslation updateTranslation(
        @PathVariable final long translationId,
        @Valid @RequestBody final TranslationRequest request
    ) {
        return translationService.update(translationId, request);
    }

    /**
     * Deleting requires the same EDIT permission as updating; the force flag comes from query
     * parameters bound into DeleteForceRequest and is passed through unchanged.
     */
    @DeleteMapping("/{translationId}")
    @ResourceRole(resourceType = ResourceType.GLOBAL_TRANSLATION, permissionType = PermissionType.EDIT)
    DeleteResourceResult deleteTranslation(@PathVariable final long translationId, final DeleteForceRequest request) {
        return translationService.delete(translationId, request.getForce());
    }

    /**
     * A translation attached to a template answers 404 here, because the service returns only
     * global ones.
     */
    @GetMapping("/{id}")
    @ResourceRole(resourceType = ResourceType.GLOBAL_TRANSLATION, permissionType = PermissionType.VIEW)
    TextTranslation getTranslation(@PathVariable final long id) {
        return translationService.findById(id);
    }

    /**
     * Passes the submitted role permissions to the service, which first checks that the
     * translation exists and is global.
     */
    @PutMapping("/{id}/roles")
    @ResourceRole(resourceType = ResourceType.GLOBAL_TRANSLATION, permissionType = PermissionType.EDIT)
    void updateTranslationRoles(@PathVariable final long id, @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
        translationService.updateRoles(id, resourceRolesRequest.getRoles());
    }

}
