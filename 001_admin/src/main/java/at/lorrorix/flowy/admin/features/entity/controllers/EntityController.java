/*
 * REST endpoints under /entity for creating, editing, enabling, disabling, deleting, listing and
 * reading entities, and for setting their per-resource roles. Each handler delegates to
 * EntityService, except role updates, which go directly to ResourceRoleService. Access is declared
 * per method: system roles for create and delete, EDIT or VIEW permission on the path id for the
 * others, and no role annotation on the two list endpoints. The authenticated principal arrives as
 * the user's id, a Long.
 */
package at.lorrorix.flowy.admin.features.entity.controllers;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.entity.models.EntityWithPermissionRoles;
import at.lorrorix.flowy.admin.features.entity.models.EntityWithUsages;
import at.lorrorix.flowy.admin.features.entity.requests.EntityRequest;
import at.lorrorix.flowy.admin.features.entity.requests.SystemPermissionSearchRequest;
import at.lorrorix.flowy.admin.features.entity.services.EntityService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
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

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/entity")
@RequiredArgsConstructor
class EntityController {
  private final EntityService entityService;
  private final ResourceRoleService resourceRoleService;

  /**
   * Creation needs the ENTITY_CREATOR system role rather than a per-entity permission, since no
   * entity id exists yet. The caller's id is passed on to the service.
   */
  @PostMapping
  @SystemRoles(roles = SystemRole.ENTITY_CREATOR)
  ResourceStatus createEntity(
    @Valid @RequestBody final EntityRequest entityRequest,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.create(entityRequest, userId);
  }

  /**
   * EDIT permission on the entity named by the path id is checked for this handler, and the body
   * is validated before reaching the service.
   */
  @PutMapping("/{id}")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  ResourceStatus updateEntity(
    @PathVariable final long id,
    @Valid @RequestBody final EntityRequest entityRequest,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.update(id, entityRequest, userId);
  }

  /**
   * Enable and disable are mapped to GET, so fetching these URLs changes the entity's status. Both
   * require EDIT and return the entity's id wrapper.
   */
  @GetMapping("/{id}/enable")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  FlowyId enableEntity(
    @PathVariable final long id,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.enable(id, userId);
  }

  @GetMapping("/{id}/disable")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  FlowyId disableEntity(
    @PathVariable final long id,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.disable(id, userId);
  }

  @DeleteMapping("/{id}")
  @SystemRoles(roles = SystemRole.ENTITY_DELETER)
  DeleteResourceResult deleteEntity(
    @PathVariable final long id,
    final DeleteForceRequest request
  ) {
    return entityService.delete(id, request.getForce());
  }

  /**
   * This handler has no role annotation. The search criteria are bound from query parameters and
   * validated, then handed to the service together with the caller's id.
   */
  @GetMapping
  PageResponse<ResourceStatus> getEntities(
    @Valid final ResourceSearchRequest searchRequest,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.list(userId, searchRequest);
  }

  /**
   * The system permission search criteria are likewise bound from query parameters and carry no
   * role annotation. The user id goes along to the service.
   */
  @GetMapping("/system-permission-roles")
  PageResponse<EntityWithPermissionRoles> getEntitiesWithSystemPermissionRoles(
    @Valid final SystemPermissionSearchRequest searchRequest,
    @AuthenticationPrincipal final Long userId
  ) {
    return entityService.getEntitiesWithSystemPermissionRoles(userId, searchRequest);
  }

  /**
   * Reading a single entity needs only VIEW permission, while every change here needs EDIT.
   */
  @GetMapping("/{id}")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.VIEW)
  EntityWithUsages getEntityById(
    @PathVariable final long id
  ) {
    return entityService.findById(id);
  }

  /**
   * Passes the validated role list to ResourceRoleService under resource type ENTITY, after an
   * EDIT check on the path id.
   */
  @PutMapping("/{id}/roles")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  void updateEntityRoles(
    @PathVariable final long id,
    @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest
  ) {
    resourceRoleService.update(id, ResourceType.ENTITY, resourceRolesRequest.getRoles());
  }
}
