/*
 * Exposes role listing, lookup, creation, renaming and deletion under /role, with each handler
 * passing its input straight to RoleService and returning the result unchanged. Every endpoint
 * except listing carries a SystemRoles annotation: reads and writes require ROLE_CREATOR, and
 * deletion requires ROLE_DELETER. Request bodies and search parameters are checked with Valid
 * before the service is called.
 */
package at.lorrorix.flowy.admin.features.role;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.Role;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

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
@RequestMapping("/role")
@RequiredArgsConstructor
class RoleController {

  private final RoleService roleService;

  /**
   * Listing has no SystemRoles annotation, unlike the other endpoints here. The name in the
   * request is optional, and the service matches it case-insensitively as a substring.
   */
  @GetMapping
  PageResponse<Role> getRoles(@Valid final SearchByNameRequest request) {
    return roleService.list(request);
  }

  @GetMapping("/{id}")
  @SystemRoles(roles = SystemRole.ROLE_CREATOR)
  Role getRoleById(@PathVariable final long id) {
    return roleService.findById(id);
  }

  @PostMapping
  @SystemRoles(roles = SystemRole.ROLE_CREATOR)
  Role createRole(@Valid @RequestBody final RoleRequest request) {
    return roleService.create(request);
  }

  @PutMapping("/{id}")
  @SystemRoles(roles = SystemRole.ROLE_CREATOR)
  Role updateRole(@PathVariable final long id, @Valid @RequestBody final RoleRequest request) {
    return roleService.update(id, request);
  }

  /**
   * DeleteForceRequest has no RequestBody annotation, so Spring binds force from request
   * parameters. Without force, a role still linked to users or resources is kept, and the service
   * answers with a bad-request error that carries those links.
   */
  @DeleteMapping("/{id}")
  @SystemRoles(roles = SystemRole.ROLE_DELETER)
  DeleteRoleResult deleteRole(@PathVariable final long id, final DeleteForceRequest request) {
    return roleService.delete(id, request.getForce());
  }

}
