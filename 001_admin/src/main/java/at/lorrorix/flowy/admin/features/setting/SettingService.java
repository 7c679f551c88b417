/*
 * Handles settings as one kind of resource: listing, creating, updating, enabling, disabling,
 * deleting, import, export and single lookup. Each method builds an operation object that holds
 * the resource type, factories and mapping lambdas, then passes it to a shared resource service
 * that does the generic work. Create and update write the resulting Setting into the setting
 * cache, and delete drops the cached entry by id. The class-level transaction annotation puts the
 * repository work and the cache call of a method in one transaction.
 */
package at.lorrorix.flowy.admin.features.setting;

import at.lorrorix.flowy.admin.cache.services.SettingCacheService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.features.setting.models.Setting;
import at.lorrorix.flowy.core.models.exports.SettingExport;
import at.lorrorix.flowy.admin.features.setting.requests.SettingRequest;
import at.lorrorix.flowy.admin.features.setting.requests.SettingSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.entities.SettingEntity_;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.repositories.SettingRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class SettingService implements Resource<SettingExport> {

    private final SettingRepository settingRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceRoleService resourceRoleService;
    private final ResourceDeleterService resourceDeleterService;
    /**
     * Cache of setting snapshots, kept in step by create, update and delete.
     */
    private final SettingCacheService settingCacheService;
    /**
     * Converts the generic request values into the form the entity stores.
     */
    private final ObjectMapper objectMapper;

    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        // The deleter loads the entity, runs beforeDelete on the history form built by
        // Setting::new, and then performs the delete, which may be forced.
        final var operation = DeleteOperation.<Setting, SettingEntity>builder()
            .id(id)
            .force(force)
            .resourceType(ResourceType.SETTING)
            .beforeDelete(s -> {
                // A null isSystem counts as not system, so only an explicit true blocks the
                // delete.
                if (Boolean.TRUE.equals(s.getIsSystem())) {
                    throw new HttpBadRequestException("Can't delete system setting");
                }
            })
            .deleteInstructions(() -> settingCacheService.delete(id))
            .historyFactory(Setting::new)
            .build();

        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.SETTING;
    }

    @Override
    public ResourcesExportResult<SettingExport> export(final long userId, final Set<Long> resourceIds) {
        // The shared service limits the export to the given ids for this user and maps each entity
        // with SettingExport::new.
        return legacyResourceService.export(
            new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.SETTING,
                SettingExport::new,
                SettingEntity.class
            )
        );
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<SettingExport> resources) {
        return legacyResourceService.validate(userId, resources, ResourceType.SETTING, List.of());
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<SettingExport> resources) {
        final var operation = new ImportOperation<SettingExport, Setting, SettingEntity>(
            userRoles,
            resources,
            ResourceType.SETTING,
            SettingEntity::new,
            Setting::new,
            (from, to) -> {
                to.setName(from.getName());
                to.setStatus(from.getStatus());
                to.setIsSystem(from.getIsSystem());
                to.setValues(from.getValues());
                to.setType(from.getType());
            }
        );
        legacyResourceService.importResources(operation);
    }

    PageResponse<Setting> list(final long userId, final SettingSearchRequest request) {
        // The specification from listSpecification is combined with the paging and role handling
        // of the shared list operation.
        return legacyResourceService.list(
            new ListOperation<>(
                userId,
                request,
                ResourceType.SETTING,
                Setting.class,
                SettingEntity.class,
                Setting::new,
                listSpecification(request)
            )
        );
    }

    @SuppressWarnings("unchecked")
    <T> Setting create(final SettingRequest<T> request, final SettingType type) {
        final var operation = LegacyCreateOperation.<SettingRequest<T>, Setting, SettingEntity>builder()
            .entity(new SettingEntity())
            .resourceType(ResourceType.SETTING)
            .request(request)
            .responseFactory(Setting::new)
            .resourceMapper((from, to) -> {
                to.setType(type);
                to.setName(from.getName());
                to.setStatus(from.getStatus());
                // The empty TypeReference takes its target type from the setter parameter, so a
                // value object such as one with field x = 1 is converted into the matching
                // structure, for example a map {x=1}.
                to.setValues(objectMapper.convertValue(from.getValues(), new TypeReference<>() {}));
            })
            .build();

        final var setting = legacyResourceService.create(operation);
        // Caches the Setting returned by the shared service, so the cache holds what was
        // persisted, including its id and modifiedOn.
        putInCache(setting);
        return setting;
    }

    <T> Setting update(final long id, final SettingRequest<T> request, final SettingType type) {
        @SuppressWarnings("unchecked")
        final var operation = LegacyUpdateOperation.<SettingRequest<T>, Setting, SettingEntity>builder()
            .id(id)
            .resourceType(ResourceType.SETTING)
            .request(request)
            .responseFactory(Setting::new)
            .resourceMapper((from, to) -> {
                // a setting of another type is reported as not found
                if (type.equals(to.getType())) {
                    // Only an explicit false lets the name change: with isSystem true or null the
                    // stored name stays as it is.
                    if (Boolean.FALSE.equals(to.getIsSystem())) {
                        to.setName(from.getName());
                    }
                    // Status and values are replaced even for system settings.
                    to.setStatus(from.getStatus());
                    to.setValues(objectMapper.convertValue(from.getValues(), new TypeReference<>() {}));
                } else {
                    throw new HttpNotFoundException(ResourceType.SETTING, id);
                }
            })
            .build();

        final var setting = legacyResourceService.update(operation);
        // Overwrites the cached snapshot for this id with the updated state.
        putInCache(setting);
        return setting;
    }

    FlowyId enable(final long id, final long userId) {
        final var operation = EnableOperation.<SettingEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(ResourceType.SETTING)
            .historyFactory(Setting::new)
            .build();
        // Status changes go through the generic service, which records history with Setting::new.
        return resourceService.updateStatus(operation);
    }

    FlowyId disable(final long id, final long userId) {
        final var operation = DisableOperation.<SettingEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(ResourceType.SETTING)
            .historyFactory(Setting::new)
            .build();
        return resourceService.updateStatus(operation);
    }

    Setting findById(final long id) {
        // A missing id ends in a not-found error before any role lookup is made.
        final var settingEntity = settingRepository.findById(id)
            .orElseThrow(() -> new HttpNotFoundException(ResourceType.SETTING, id));
        final List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(
            id,
            ResourceType.SETTING
        );
        // The Setting carries the role links of this setting as well as its own fields.
        return new Setting(settingEntity, resourceRoleEntities);
    }

    private Specification<SettingEntity> listSpecification(final SettingSearchRequest request) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<SettingEntity> & Serializable) (root, query, builder) -> {
            final List<Predicate> predicates = new ArrayList<>();
            // Each filter is added only when its request field is set.
            if (Objects.nonNull(request.getStatus())) {
                // The status attribute is taken from the ResourceStatusEntity_ metamodel.
                predicates.add(builder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            }
            if (Objects.nonNull(request.getType())) {
                predicates.add(builder.equal(root.get(SettingEntity_.type), request.getType()));
            }
            // With no filters set, and() over an empty array is an always-true conjunction, so
            // every setting matches before any other restriction.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The snapshot has id, modifiedOn, name, status, type and values; isSystem and roles are not
     * cached.
     */
    private void putInCache(final @NonNull Setting setting) {
        settingCacheService.put(
            new SettingCache(
                setting.getId(),
                setting.getModifiedOn(),
                setting.getName(),
                setting.getStatus(),
                setting.getType(),
                setting.getValues()
            )
        );
    }
}
