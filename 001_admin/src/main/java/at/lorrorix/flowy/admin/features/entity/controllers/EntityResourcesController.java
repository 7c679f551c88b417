/*
 * REST endpoints under /entity/{id}/resources that preview, create, list and delete the resources
 * derived from one entity, all delegating to ResourcesContext. The class-level path supplies the
 * entity id to every method. Validate and generate take the same validated request body and both
 * return a set of ResourceDiff, so a caller can compare the preview with the applied result.
 * Listing needs VIEW on the entity, and every change needs EDIT.
 */
package at.lorrorix.flowy.admin.features.entity.controllers;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.features.entity.models.DeleteEntityResourceResult;
import at.lorrorix.flowy.admin.features.entity.models.EntityResourceIdName;
import at.lorrorix.flowy.admin.features.entity.requests.EntityResourcesRequest;
import at.lorrorix.flowy.admin.features.entity.resources.ResourcesContext;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/entity/{id}/resources")
@RequiredArgsConstructor
class EntityResourcesController {
  private final ResourcesContext resourcesContext;

  /**
   * Validation uses POST because it takes a request body. Only the resources list from that body
   * reaches the context.
   */
  @PostMapping("/validate")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  Set<ResourceDiff> entityResourcesValidate(
    @PathVariable final long id,
    @Valid @RequestBody final EntityResourcesRequest request
  ) {
    return resourcesContext.validate(id, request.resources());
  }

  /**
   * Same input as validate, but ResourcesContext.generate applies the changes rather than only
   * reporting them.
   */
  @PostMapping("/generate")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  Set<ResourceDiff> entityResourcesGenerate(
    @PathVariable final long id,
    @Valid @RequestBody final EntityResourcesRequest request
  ) {
    return resourcesContext.generate(id, request.resources());
  }

  /**
   * Returns the id and name of each resource tied to the entity.
   */
  @GetMapping
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.VIEW)
  List<EntityResourceIdName> getEntityResources(
    @PathVariable final long id
  ) {
    return resourcesContext.getResources(id);
  }

  @DeleteMapping
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  List<DeleteEntityResourceResult> deleteEntityResources(
    @PathVariable final long id,
    final DeleteForceRequest request
  ) {
    return resourcesContext.deleteResources(id, request.getForce());
  }
}
