/*
 * Creates, updates, reads, lists, deletes, exports and imports module resources, mostly by
 * building operation objects and handing them to the legacy resource service or the deleter
 * service. A module refers to other resources by type and name rather than by id. Create and
 * update turn requested ids into names through the resource mapper. Create, update and findById
 * then turn those names back into ids through findResourcesNames for the response. Export and
 * import carry resources and the load credential by name, and they drop or report any names that
 * do not resolve in this database.
 */
package at.lorrorix.flowy.admin.features.module.services;

import at.lorrorix.flowy.admin.components.ResourceRepositoryFactory;
import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.module.models.FlowyModule;
import at.lorrorix.flowy.core.models.exports.ModuleExport;
import at.lorrorix.flowy.admin.features.module.models.ModuleFull;
import at.lorrorix.flowy.admin.features.module.models.ResourceIdName;
import at.lorrorix.flowy.admin.features.module.requests.ModuleRequest;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.core.models.exports.ResourcesExport;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ResourceRoleSpecification;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.ResourceId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
public class ModuleService implements Resource<ModuleExport> {

	private final ProcessCredentialRepository processCredentialRepository;
	private final ModuleRepository moduleRepository;
	private final LegacyResourceService legacyResourceService;
	private final ResourceRoleService resourceRoleService;
	private final ResourceDeleterService resourceDeleterService;
	/**
	 * Supplies the module version that the mapper stamps on every created or updated module,
	 * whatever the request says.
	 */
	private final AdminGlobalSettingManager globalSettingManager;
	/**
	 * Gives the per-type repository that findResourcesNames uses to look up ids by name.
	 */
	private final ResourceRepositoryFactory resourceRepositoryFactory;

	/**
	 * The legacy service fills a fresh entity through the mapper and saves it. The stored resource
	 * names are then resolved back to ids for the response.
	 */
	public ModuleFull create(final ModuleRequest request) {
		final LegacyCreateOperation<ModuleRequest, FlowyModule, ModuleEntity> operation = LegacyCreateOperation.<ModuleRequest, FlowyModule, ModuleEntity>builder()
				.entity(new ModuleEntity())
				.resourceType(ResourceType.MODULE)
				.request(request)
				.responseFactory(FlowyModule::new)
				.resourceMapper(getResourceMapper())
				.build();
		final FlowyModule module = legacyResourceService.create(operation);
		final List<ResourceIdName> resources = findResourcesNames(module.getResources());
		return new ModuleFull(module, resources);
	}

	/**
	 * Like create, but the legacy service loads the existing entity by id before mapping the
	 * request onto it.
	 */
	public ModuleFull update(final long id, final ModuleRequest request) {
		final LegacyUpdateOperation<ModuleRequest, FlowyModule, ModuleEntity> operation = LegacyUpdateOperation.<ModuleRequest, FlowyModule, ModuleEntity>builder()
				.id(id)
				.resourceType(ResourceType.MODULE)
				.request(request)
				.responseFactory(FlowyModule::new)
				.resourceMapper(getResourceMapper())
				.build();
		final FlowyModule module = legacyResourceService.update(operation);
		final List<ResourceIdName> resources = findResourcesNames(module.getResources());
		return new ModuleFull(module, resources);
	}

	@Override
	public ResourcesExportResult<ModuleExport> export(final long userId, final Set<Long> resourceIds) {
		final ResourcesExportResult<ModuleExport> result = new ResourcesExportResult<>();
		// A null or empty id set returns an empty result without running any query.
		if (resourceIds == null || resourceIds.isEmpty()) {
			return result;
		}
		// Combines the user's role-based access restriction with the id filter, so ids the user
		// cannot see are treated as not found and end up in notExported.
		final var specification = legacyResourceService.resourceRolesSpecification(new ResourceRoleSpecification<>(userId, ModuleEntity.class))
				.and(legacyResourceService.exportByIdsSpecification(resourceIds));
		final List<ModuleEntity> entities = moduleRepository.findAll(specification);
		// Roles for all requested ids are loaded in one query and split per module in memory
		// below.
		final List<ResourceRoleEntity> modulesRoles = resourceRoleService.findByResourceIdInAndResourceType(resourceIds, ResourceType.MODULE);
		entities.forEach(entity -> {
			final List<ResourceRoleEntity> moduleRoles = modulesRoles.stream()
					.filter(resourceRoleEntity -> resourceRoleEntity.getResourceId().equals(entity.getId()))
					.collect(Collectors.toList());
			// Each referenced name is checked against the current database. References that no
			// longer resolve are dropped from the export without any report.
			final List<ResourceName> resourceNames = entity.getResources().stream()
					.map(resourceTypeId -> legacyResourceService.findByName(resourceTypeId.getType(), resourceTypeId.getName())
							.map(resource -> new ResourceName(resource.getName(), resourceTypeId.getType()))
							.orElse(null))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			result.getExported().add(new ModuleExport(entity, moduleRoles, resourceNames));
		});
		// Any requested id with no loaded entity is reported; for example, ids {1, 2, 3} with
		// entities found for 1 and 3 put only 2 into notExported.
		resourceIds.forEach(id -> {
			if (entities.stream().noneMatch(e -> e.getId().equals(id))) {
				result.getNotExported().add(new ResourceId(id, ResourceType.MODULE));
			}
		});
		return result;
	}

	@Override
	public DeleteResourceResult delete(final long id, final boolean force) {
		final DeleteOperation<FlowyModule, ModuleEntity> operation = DeleteOperation.<FlowyModule, ModuleEntity>builder()
				.id(id)
				.force(force)
				.resourceType(ResourceType.MODULE)
				.historyFactory(FlowyModule::new)
				.build();
		return resourceDeleterService.delete(operation);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.MODULE;
	}

	@Override
	public List<ResourceImportResult> validateImport(final long userId, final List<ModuleExport> resources) {
		// The checks themselves are done by the legacy service; validate below adds the
		// missing-reference checks.
		return legacyResourceService.validate(userId, resources, ResourceType.MODULE, List.of());
	}

	@Override
	public void importResources(final List<RoleEntity> userRoles, final List<ModuleExport> resources) {
		final ImportOperation<ModuleExport, FlowyModule, ModuleEntity> operation = new ImportOperation<>(userRoles,
				resources,
				ResourceType.MODULE,
				ModuleEntity::new,
				FlowyModule::new,
				(from, to) -> {
					to.setName(from.getName());
					to.setVersion(from.getVersion());
					to.setRemoteId(from.getRemoteId());
					to.setDescriptions(from.getDescriptions());
					// Only references whose type and name already exist locally are kept, so
					// resources the module needs must be present before the module is imported, or
					// they are dropped without notice.
					final ArrayList<ResourceName> resourcesProxy = new ArrayList<>();
					from.getResources().forEach(resourceName -> {
						final Optional<? extends ResourceEntity> resourceEntityOptional = legacyResourceService.findByName(
								resourceName.getType(),
								resourceName.getName());
						resourceEntityOptional.ifPresent(resourceEntity -> resourcesProxy.add(
								new ResourceName(resourceEntity.getName(), resourceName.getType())));
					});
					to.setResources(resourcesProxy);
					to.setDescriptions(from.getDescriptions());
					// Only the DOWNLOAD direction is kept. The credential name is set only when a
					// credential with that exact name exists; otherwise it is left unset.
					if (ModuleLoadDirection.DOWNLOAD.equals(from.getLoadDirection())) {
						to.setLoadDirection(from.getLoadDirection());
						processCredentialRepository.findByName(from.getLoadCredentialName()).map(ProcessCredentialEntity::getName).ifPresent(to::setLoadCredentialName);
					} else {
						// Any direction other than DOWNLOAD, including null, clears both the
						// direction and the credential name.
						to.setLoadDirection(null);
						to.setLoadCredentialName(null);
					}
				});
		legacyResourceService.importResources(operation);
	}

	/**
	 * Runs the standard import checks, then adds to each module's result the referenced resources
	 * and load credential that neither the bundle nor the database can supply.
	 */
	public List<ResourceImportResult> validate(final long userId, final ResourcesExport resourcesExport) {
		final List<ResourceImportResult> resourcesImports = validateImport(userId, resourcesExport.getModules());
		resourcesExport.getModules().forEach(moduleToImport -> {
			// Results are matched to modules by name, and the first match wins. A module with no
			// matching result gets no extra checks.
			final Optional<ResourceImportResult> resourceImportResultOptional = resourcesImports.stream()
					.filter(r -> moduleToImport.getName().equals(r.getName()))
					.findFirst();
			if (resourceImportResultOptional.isPresent()) {
				final ResourceImportResult resourceImportResult = resourceImportResultOptional.get();
				moduleToImport.getResources().forEach(resourceName -> {
					// A reference is satisfied when a resource of the same type and name is in
					// this bundle or already exists. It is reported only when both lookups fail.
					if (resourcesExport.getResources(resourceName.getType()).stream().noneMatch(resourceExport -> resourceExport.getName()
							.equals(resourceName.getName()))
							&& !legacyResourceService.existsByName(resourceName.getType(), resourceName.getName())) {
						resourceImportResult.getMissedRequiredResources().add(resourceName);
					}
				});
				// Checked only for DOWNLOAD modules. The credential may come from the bundle's
				// process credentials or already exist by name; otherwise its name is reported as
				// a missing PROCESS_CREDENTIAL.
				if (ModuleLoadDirection.DOWNLOAD.equals(moduleToImport.getLoadDirection()) &&
						resourcesExport.getProcessCredentials().stream()
								.noneMatch(pc -> pc.getName().equals(moduleToImport.getLoadCredentialName())) &&
						!processCredentialRepository.existsByName(moduleToImport.getLoadCredentialName())) {
					resourceImportResult.getMissedRequiredResources().add(
							new ResourceName(moduleToImport.getLoadCredentialName(),
									ResourceType.PROCESS_CREDENTIAL));
				}
			}
		});
		return resourcesImports;
	}

	/**
	 * Throws HttpNotFoundException for an unknown id. Unlike create and update, the result also
	 * carries the module's role entries.
	 */
	public ModuleFull findById(final long id) {
		final var moduleEntity = moduleRepository.findById(id)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.MODULE, id));
		final List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.MODULE);
		final List<ResourceIdName> resources = findResourcesNames(moduleEntity.getResources());
		return new ModuleFull(moduleEntity, resources, resourceRoleEntities);
	}

	/**
	 * Paging and name search are done by the legacy service from the request; the user id is
	 * passed in the operation together with the module types.
	 */
	public PageResponse<FlowyModule> list(final long userId, final SearchByNameRequest request) {
		return legacyResourceService.list(new ListOperation<>(userId,
				request,
				ResourceType.MODULE,
				FlowyModule.class,
				ModuleEntity.class,
				FlowyModule::new));
	}

	// Groups the names by resource type and resolves their ids, ordered by type and then by id.
	private List<ResourceIdName> findResourcesNames(final List<ResourceName> resourceIds) {
		// The per-type sets collapse duplicate references: two entries of one type with name "a"
		// give a single id. Names with no row are left out of the result.
		return resourceIds.stream()
				.collect(Collectors.groupingBy(
						ResourceName::getType,
						Collectors.mapping(ResourceName::getName, Collectors.toSet())))
				.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.flatMap(entry -> resourceRepositoryFactory.getRepository(entry.getKey())
						.findIdsByNameInOrderByIdAsc(entry.getValue())
						.stream()
						.map(resource -> new ResourceIdName(resource.getId(), resource.getName(), entry.getKey())))
				.toList();
	}

	/**
	 * Builds the mapper shared by create and update. Any unknown resource id or credential id
	 * aborts the call with HttpNotFoundException.
	 */
	private ResourceMapper<ModuleRequest, ModuleEntity> getResourceMapper() {
		return (final ModuleRequest from, final ModuleEntity to) -> {
			to.setName(from.getName());
			// The module holds its resources by name; each requested id must exist.
			to.setResources(from.getResources().stream()
					.map(r -> new ResourceName(legacyResourceService.findById(r.getType(), r.getId())
							.orElseThrow(() -> new HttpNotFoundException(r.getType(), r.getId())).getName(), r.getType()))
					.toList());
			to.setDescriptions(from.getDescriptions());
			// The version always comes from the global settings, so every save stamps the current
			// configured module version.
			to.setVersion(globalSettingManager.getValues().getModuleVersion());
			// The credential must exist and have type FLOWY. An id of another type is reported as
			// not found, the same as an id that does not exist.
			if (from.getLoadCredentialId() != null) {
				final var processCredentialEntity = processCredentialRepository.findByIdAndType(from.getLoadCredentialId(), ProcessCredentialType.FLOWY)
								.orElseThrow(() -> new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, from.getLoadCredentialId()));
				to.setLoadCredentialName(processCredentialEntity.getName());
				// When a credential is given, the request's direction is copied as is, even if
				// null. Without a credential, both fields are cleared.
				to.setLoadDirection(from.getLoadDirection());
			} else {
				to.setLoadCredentialName(null);
				to.setLoadDirection(null);
			}
		};
	}
}
