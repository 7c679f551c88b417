/*
 * Links users to roles by saving and deleting UserRoleEntity rows. The id-based create and update
 * apply one permission rule, computed from the acting user's roles: a role must be flagged
 * assignable, and the actor must be SUPER_USER or hold a role of the same name. The name-based and
 * SystemRole creates skip that rule. Class-level @Transactional wraps each public call, so an
 * exception thrown midway rolls back links saved earlier in that call.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.entities.UserRoleEntity;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
@Transactional
public class UserRoleService {

  private final UserRoleRepository userRoleRepository;
  private final RoleRepository roleRepository;

  /**
   * Returns the roles found for rolesIds, not the ids themselves. The first disallowed role aborts
   * with HttpBadRequestException; e.g. a caller holding roles A and B may grant A but not C.
   */
  public List<RoleEntity> create(final long currentUserId, final UserEntity userEntity, final Set<Long> rolesIds) {
    final var availableRoles = this.roleRepository.findByUserId(currentUserId);
    final var requestRoles = this.roleRepository.findByIdIn(rolesIds);
    final var isSuperUser = availableRoles.stream()
      .anyMatch(roleEntity -> roleEntity.getName().equals(SystemRole.SUPER_USER.name()));
    requestRoles.forEach(rr -> {
      final var canBeAssignable = rr.getIsAssignableToUser()
        && (isSuperUser || availableRoles.stream().anyMatch(ar -> ar.getName().equals(rr.getName())));
      if (!canBeAssignable) {
        throw new HttpBadRequestException(String.format("Role %s can't be assigned to the user.", rr.getName()));
      }
      final var userRoleEntity = new UserRoleEntity();
      userRoleEntity.setRole(rr);
      userRoleEntity.setUser(userEntity);
      this.userRoleRepository.save(userRoleEntity);
    });
    return requestRoles;
  }

  /**
   * Only an explicit false flag rejects a role, so a null flag counts as assignable; names
   * matching no role are ignored.
   */
  public void create(final UserEntity userEntity, final Set<String> rolesIds) {
    final var requestRoles = this.roleRepository.findByNameIn(rolesIds);
    requestRoles.forEach(rr -> {
      if (Boolean.FALSE.equals(rr.getIsAssignableToUser())) {
        throw new HttpBadRequestException("Role %s can't be assigned to the user.".formatted(rr.getName()));
      }
      final var userRoleEntity = new UserRoleEntity();
      userRoleEntity.setRole(rr);
      userRoleEntity.setUser(userEntity);
      this.userRoleRepository.save(userRoleEntity);
    });
  }

  /**
   * Saves nothing, without error, when no role carries the enum's name.
   */
  public void create(final UserEntity userEntity, final SystemRole role) {
    final var roleOptional = this.roleRepository.findByName(role.name());
    if (roleOptional.isPresent()) {
      final var userRoleEntity = new UserRoleEntity();
      userRoleEntity.setRole(roleOptional.get());
      userRoleEntity.setUser(userEntity);
      this.userRoleRepository.save(userRoleEntity);
    }
  }

  /**
   * E.g. current roles {1,2} and requested {2,3}: a link to 3 is saved, 2 is kept, 1 is deleted,
   * and the requested roles are returned.
   */
  public List<RoleEntity> update(final long currentUserId, final UserEntity userEntity, final Set<Long> rolesIds) {
    final var availableRoles = this.roleRepository.findByUserId(currentUserId);
    final var requestRoles = this.roleRepository.findByIdIn(rolesIds);
    final var currentUserRoles = this.userRoleRepository.findByUserId(userEntity.getId());
    final var isSuperUser = availableRoles.stream()
      .anyMatch(roleEntity -> roleEntity.getName().equals(SystemRole.SUPER_USER.name()));
    requestRoles.forEach(rr -> {
      final var canBeAssignable = rr.getIsAssignableToUser()
        && (isSuperUser || availableRoles.stream().anyMatch(ar -> ar.getName().equals(rr.getName())));
      if (!canBeAssignable) {
        throw new HttpBadRequestException("Role " + rr.getName() + " can't be assigned to the user.");
      }

      // Matching on role id prevents a second link for a role the user already has.
      if (currentUserRoles.stream().noneMatch(cur -> cur.getRole().getId().equals(rr.getId()))) {
        final var userRoleEntity = new UserRoleEntity();
        userRoleEntity.setRole(rr);
        userRoleEntity.setUser(userEntity);
        this.userRoleRepository.save(userRoleEntity);
      }
    });
    // Deletion starts only after every requested role passed the check, so a rejected request
    // deletes nothing.
    currentUserRoles.forEach(cur -> {
      if (requestRoles.stream().noneMatch(rr -> cur.getRole().getId().equals(rr.getId()))) {
        this.userRoleRepository.delete(cur);
      }
    });
    return requestRoles;
  }
}
