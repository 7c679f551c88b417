/*
 * REST endpoints that manage the storage behind an entity and that build entities from existing
 * storage, all delegating to PersistenceContext. Work on an existing entity comes in pairs: a GET
 * that only validates and a POST or PUT that performs the generate or update. Delete returns a
 * list of strings from the context. The from-persistence endpoints check EDIT permission on the
 * process credential whose id is in the request, not on an entity.
 */
package at.lorrorix.flowy.admin.features.entity.controllers;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.entity.models.EntityPersistenceResult;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceEntity;
import at.lorrorix.flowy.admin.features.entity.persistance.PersistenceContext;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFromPersistenceRequest;
import at.lorrorix.flowy.admin.features.entity.requests.PersistenceNameRequest;
import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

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
class EntityPersistenceController {
  private final PersistenceContext persistenceContext;

  /**
   * Validation runs under the same EDIT permission as generation, so a caller can preview the
   * result before committing with the generate endpoint below.
   */
  @GetMapping("/{id}/persistence/validate")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  EntityPersistenceResult entityPersistenceValidate(
    @PathVariable final long id
  ) {
    return persistenceContext.validate(id);
  }

  @PostMapping("/{id}/persistence/generate")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  EntityPersistenceResult entityPersistenceGenerate(
    @PathVariable final long id
  ) {
    return persistenceContext.generate(id);
  }

  /**
   * The update flow mirrors generation: validate with GET first, then execute with PUT. Both
   * return an EntityPersistenceResult.
   */
  @GetMapping("/{id}/persistence/update/validate")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  EntityPersistenceResult entityPersistenceValidateUpdate(
    @PathVariable final long id
  ) {
    return persistenceContext.validateUpdate(id);
  }

  @PutMapping("/{id}/persistence/update/execute")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  EntityPersistenceResult entityPersistenceExecuteUpdate(
    @PathVariable final long id
  ) {
    return persistenceContext.executeUpdate(id);
  }

  /**
   * Removes the entity's storage and returns the strings produced by PersistenceContext.delete.
   */
  @DeleteMapping("/{id}/persistence")
  @ResourceRole(resourceType = ResourceType.ENTITY, permissionType = PermissionType.EDIT)
  List<String> entityPersistenceDelete(
    @PathVariable final long id
  ) {
    return persistenceContext.delete(id);
  }

  /**
   * The request is bound from query parameters. resourceIdPath refers to request.credentialId,
   * which matches this parameter's name, so the two must change together on a rename.
   */
  @GetMapping("/from-persistence/validate")
  @ResourceRole(
    resourceType = ResourceType.PROCESS_CREDENTIAL,
    resourceIdPath = "request.credentialId",
    permissionType = PermissionType.EDIT
  )
  PersistenceEntity validateEntityFromPersistence(
    @Valid final PersistenceNameRequest request,
    @AuthenticationPrincipal final Long userId
  ) {
    return persistenceContext.getEntitiesFromPersistence(request, userId);
  }

  /**
   * Generating a new entity needs both the ENTITY_CREATOR system role and EDIT permission on the
   * credential. The request body is validated before the context runs with the caller's id.
   */
  @PostMapping("/from-persistence/generate")
  @SystemRoles(roles = SystemRole.ENTITY_CREATOR)
  @ResourceRole(
    resourceType = ResourceType.PROCESS_CREDENTIAL,
    resourceIdPath = "request.credentialId",
    permissionType = PermissionType.EDIT
  )
  ResourceStatus generateEntityFromPersistence(
    @Valid @RequestBody EntityFromPersistenceRequest request,
    @AuthenticationPrincipal final Long userId
  ) {
    return persistenceContext.generateEntityFromPersistence(request, userId);
  }
}
