/*
 * Deletes a resource of any type described by a DeleteOperation, refusing when it is still
 * referenced unless the operation is forced. References are gathered from process step properties
 * (for types allowed inside steps), from modules whose resource list holds the same name and type,
 * and from an optional operation-specific check. When nothing references it, or force is set, role
 * links and module entries are removed, a history snapshot is built, extra delete instructions
 * run, the row is deleted and a DELETE history entry is saved. Otherwise a bad-request error
 * carries the usage list.
 */
package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.components.ResourceRepositoryFactory;
import at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.ResourceRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ResourceDeleterService {

  private final ProcessRepository processRepository;
  private final ModuleRepository moduleRepository;
  private final ObjectMapper objectMapper;
  private final ResourceRepositoryFactory resourceRepositoryFactory;
  private final ResourceRoleService resourceRoleService;
  private final HistoryService historyService;

  public <M extends BaseResource, E extends ResourceEntity> DeleteResourceResult delete(final DeleteOperation<M, E> operation) {

    final ResourceRepository<E> resourceRepository = resourceRepositoryFactory.getRepository(operation.getResourceType());

    final E entity = resourceRepository.findById(operation.getId())
        .orElseThrow(() -> new HttpNotFoundException(operation.getResourceType(), operation.getId()));

    // The optional hook sees the loaded entity before any usage check and can throw to stop the
    // delete.
    if (operation.getBeforeDelete() != null) operation.getBeforeDelete().accept(entity);

    // Types that cannot appear in steps start from an empty mutable list so module and custom
    // usages can still be appended.
    final var usages =
        operation.getResourceType().canBeUsedInsideStep()
            ? checkResourceUsageInsideSteps(operation.getResourceType(), entity.getName())
            : new ArrayList<ResourceIdName>();
    // Check if the resource is being used in some modules
    final var modulesUsages = findModulesByResource(entity.getName(), operation.getResourceType());
    // Each matching module is reported as a usage of type MODULE, with its numeric id converted to
    // long.
    modulesUsages
        .forEach(module -> usages.add(
            new ResourceIdName(module.getId().longValue(), module.getName(), ResourceType.MODULE)
        ));

    if (Objects.nonNull(operation.getCheckUsageInstructions())) {
      usages.addAll(operation.getCheckUsageInstructions().execute());
    }

    // Delete the resource from DB only if it's not being used or we want to force it.
    if (usages.isEmpty() || operation.isForce()) {

      // Roles are read before they are deleted on the next line so the history snapshot built
      // below can still include them; swapping the two calls would leave the snapshot without
      // roles.
      final var resourceRoles = resourceRoleService.findByResourceIdAndResourceType(operation.getId(), operation.getResourceType());
      resourceRoleService.deleteByResourceIdAndResourceType(operation.getId(), operation.getResourceType());

      // Also clean up the resource from these modules
      removeResourceFromModules(entity.getName(), operation.getResourceType(), modulesUsages);

      // The snapshot is made before deleteById, while the entity and its roles are still at hand.
      final M resource = operation.getHistoryFactory().create(entity, resourceRoles);

      if (Objects.nonNull(operation.getDeleteInstructions())) {
        operation.getDeleteInstructions().execute();
      }
      resourceRepositoryFactory.getRepository(operation.getResourceType()).deleteById(operation.getId());

      historyService.save(HistoryAction.DELETE, resource, operation.getId(), operation.getResourceType(), entity.getName());

    }

    // With force set, usages do not block: the resource is already deleted and the same usages are
    // returned in the result. Example: one module usage and force false gives no delete and this
    // exception; force true deletes and returns that module.
    if (!usages.isEmpty() && !operation.isForce()) {
      throw new HttpBadRequestException("The resource is using", new DeleteResourceResult(operation.getId(), usages));
    }
    return new DeleteResourceResult(operation.getId(), usages);
  }

  /**
   * Finds processes whose step properties contain the resource name under the property name tied
   * to its type.
   */
  public List<ResourceIdName> checkResourceUsageInsideSteps(final ResourceType type, final String resourceName) {
    final var propertyNameType = ResourceStepPropertyNameType.of(type);
    // Produces a JSON-style fragment such as "<property>": "<name>" with exactly one space after
    // the colon, so the match depends on step properties being stored in that spacing.
    final var searchTerm = String.format("\"%s\": \"%s\"", propertyNameType, resourceName);

    return processRepository.findByStepProperties(searchTerm);
  }

  /**
   * SneakyThrows lets a JsonProcessingException from writeValueAsString escape unchecked; Map.of
   * throws NullPointerException if the name is null.
   */
  @SneakyThrows
  private List<IdNameProj> findModulesByResource(final String resourceName, final ResourceType resourceType) {

    // JSON array with a single {name, type} entry, matched against the modules' resources
    var searchJson = List.of(Map.of(
        "name", resourceName,
        "type", resourceType
    ));

    // The search value is a one-element JSON array, for example [{"name":"orders","type":"..."}],
    // with the enum written by Jackson as its name; Map.of does not fix the key order.
    return moduleRepository.findByResource(objectMapper.writeValueAsString(searchJson));
  }

  private void removeResourceFromModules(final String resourceName, final ResourceType resourceType, final List<IdNameProj> modules) {

    modules.forEach(m -> {

      // A module that is gone by now is skipped by ifPresent rather than failing.
      moduleRepository.findById(m.getId()).ifPresent(
          module -> {
            // Only entries matching both name and type are dropped; the loaded module is changed in
            // place and not saved here.
            module.getResources().removeIf(r -> resourceName.equals(r.getName()) && resourceType.equals(r.getType()));
          }
      );
    });
  }
}
