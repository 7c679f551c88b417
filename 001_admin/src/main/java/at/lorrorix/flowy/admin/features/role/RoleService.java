/*
 * Checks which system roles a user holds and manages role records. Each role check adds SUPER_USER
 * to the names it sends to UserRoleRepository.hasRoles, so holding that role answers every check.
 * Listing builds a JPA Specification and pages it through PageRequestService. Deletion refuses
 * system roles and, unless forced, roles still linked to resources or users. When it goes ahead,
 * it first removes the resource, user and entity-permission links and then the role row.
 */
package at.lorrorix.flowy.admin.features.role;

import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity_;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleRepository;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.Role;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class RoleService {

  private final PageRequestService pageRequestService;

  private final RoleRepository roleRepository;
  private final UserRoleRepository userRoleRepository;
  private final ResourceRoleRepository resourceRoleRepository;
  private final EntitySystemPermissionRoleRepository entitySystemPermissionRoleRepository;

  /**
   * Throws AccessDeniedException when the repository rejects the set. The message names the whole
   * set, SUPER_USER included, so asking for ROLE_CREATOR reports both ROLE_CREATOR and SUPER_USER.
   */
  public void checkRoles(final long userId, final SystemRole[] roles) {
    final var roleNames = Arrays.stream(roles).map(SystemRole::name).collect(Collectors.toSet());
    // If SUPER_USER was already requested, the set keeps a single copy.
    roleNames.add(SystemRole.SUPER_USER.name());

    if (!userRoleRepository.hasRoles(userId, roleNames)) {
      throw new AccessDeniedException("Missed user roles: " + String.join(",", roleNames));
    }
  }

  /**
   * Runs the same check as checkRoles but returns the answer instead of throwing. An empty input
   * still sends SUPER_USER alone.
   */
  public boolean hasRoles(final long userId, final Set<SystemRole> roles) {
    final var roleNames
        = roles.stream().map(SystemRole::name).collect(Collectors.toSet());
    roleNames.add(SystemRole.SUPER_USER.name());

    return userRoleRepository.hasRoles(userId, roleNames);
  }

  public boolean canCreateResource(final long userId, final ResourceType resourceType) {
    // The switch expression has no default, so it must cover every ResourceType constant; adding a
    // constant without a case fails compilation. Several trigger types share TRIGGER_CREATOR, and
    // both template types share TEMPLATE_CREATOR.
    final var roleName = switch (resourceType) {
      case PROCESS -> SystemRole.PROCESS_CREATOR.name();
      case PROCESS_CREDENTIAL -> SystemRole.CREDENTIAL_CREATOR.name();
      case TRIGGER_REST, TRIGGER_CRON, TRIGGER_MESSAGING, TRIGGER_EVENT_HANDLER, TRIGGER_MCP ->
          SystemRole.TRIGGER_CREATOR.name();
      case TEXT_TEMPLATE, GLOBAL_TRANSLATION -> SystemRole.TEMPLATE_CREATOR.name();
      case MODULE -> SystemRole.MODULE_CREATOR.name();
      case SETTING -> SystemRole.SETTING_CREATOR.name();
      case VALIDATION_RULE -> SystemRole.VALIDATION_RULE_CREATOR.name();
      case PLUGIN -> SystemRole.PLUGIN_CREATOR.name();
      case LIBRARY -> SystemRole.LIBRARY_CREATOR.name();
      case ENTITY -> SystemRole.ENTITY_CREATOR.name();
      case STATIC_RESOURCE -> SystemRole.STATIC_RESOURCE_CREATOR.name();
    };

    // For example, TRIGGER_CRON checks the set {TRIGGER_CREATOR, SUPER_USER}.
    return userRoleRepository.hasRoles(userId, Set.of(roleName, SystemRole.SUPER_USER.name()));
  }

  /**
   * Only the name is copied from the request, and isSystem is not set here.
   */
  Role create(final RoleRequest roleRequest) {
    final var roleEntity = new RoleEntity();
    roleEntity.setName(roleRequest.getName());

    return new Role(roleRepository.save(roleEntity));
  }

  Role update(final long id, final RoleRequest roleRequest) {
    final var roleEntity = roleRepository.findById(id)
        .orElseThrow(HttpNotFoundException::new);

    // Boolean.TRUE.equals treats a null flag as not system, so such roles can still be renamed.
    if (Boolean.TRUE.equals(roleEntity.getIsSystem())) {
      throw new HttpBadRequestException("Can't update system role");
    }

    roleEntity.setName(roleRequest.getName());

    return new Role(roleRepository.save(roleEntity));
  }

  /**
   * Each page of entities is mapped to Role before it is wrapped in PageResponse.
   */
  PageResponse<Role> list(final SearchByNameRequest searchRequest) {
    return new PageResponse<>(
        roleRepository.findAll(listQuery(searchRequest.getName()), pageRequestService.getPageRequest(Role.class, searchRequest))
            .map(Role::new)
    );
  }

  Role findById(final long id) {
    final var roleEntity = roleRepository.findById(id)
        .orElseThrow(() -> new HttpNotFoundException(String.format("Role #%s was not found", id)));
    return new Role(roleEntity);
  }

  /**
   * Order matters here: not found comes first, then the system-role refusal, and only then are the
   * links examined.
   */
  DeleteRoleResult delete(final long id, final boolean force) {
    final var roleEntity = roleRepository.findById(id)
        .orElseThrow(() -> new HttpNotFoundException(String.format("Role #%s was not found", id)));

    if (Boolean.TRUE.equals(roleEntity.getIsSystem())) {
      throw new HttpBadRequestException("Can't delete system role");
    }

    // Both lists are read before anything is deleted, so the result still reports what was
    // attached after a forced delete removes it.
    final var relatedResources = resourceRoleRepository.findResourcesByRoleId(id);
    final var relatedUsers = userRoleRepository.findUsersByRoleId(id);

    // The link rows for the role are removed before the role row itself.
    if ((relatedResources.isEmpty() && relatedUsers.isEmpty()) || force) {
      resourceRoleRepository.deleteByRoleId(id);
      userRoleRepository.deleteByRoleId(id);
      entitySystemPermissionRoleRepository.deleteByRoleId(id);
      roleRepository.deleteById(id);
    }

    final var deleteRoleResult = new DeleteRoleResult(relatedResources, relatedUsers);

    // This repeats the condition above. For example, a role with one linked user and force false
    // deletes nothing and throws, with that user in the error payload.
    if ((relatedResources.isEmpty() && relatedUsers.isEmpty()) || force) {
      return deleteRoleResult;
    }

    throw new HttpBadRequestException("Exist connection with the user or with the resource", deleteRoleResult);
  }

  /**
   * A null name gives and() with no predicates, which matches every row. Otherwise "Adm" becomes
   * like "%adm%" against lower(name).
   */
  private Specification<RoleEntity> listQuery(final String name) {
    return (root, query, criteriaBuilder) -> {
      final var predicates = new ArrayList<Predicate>();

      if (Objects.nonNull(name)) {
        predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get(RoleEntity_.name)), "%" + name.toLowerCase() + "%"));
      }

      return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
    };
  }

}
