/*
 * Manages global translations, meaning translation entities with no template attached. Delete,
 * list, create, update, import and export are built as operation objects and run by the shared
 * resource services, while this class adds the global-only checks. It keeps
 * GlobalTextTranslationCacheService in step on create, update and delete. Role-based access is
 * read and changed through ResourceRoleService under the GLOBAL_TRANSLATION type.
 */
package at.lorrorix.flowy.admin.features.translation;

import at.lorrorix.flowy.admin.cache.services.GlobalTextTranslationCacheService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyCreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.LegacyUpdateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.models.exports.TextTranslationExport;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity_;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.repositories.TextTranslationRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.val;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
@Service
@Transactional
public class TranslationService implements Resource<TextTranslationExport> {

    private final TextTranslationRepository textTranslationRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceRoleService resourceRoleService;
    private final ResourceDeleterService resourceDeleterService;
    private final GlobalTextTranslationCacheService textTranslationCacheService;

    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        // The beforeDelete check rejects a template-bound translation with 400, while findById,
        // updateRoles and the update mapper answer 404 for the same case.
        val operation = DeleteOperation.<TextTranslation, TextTranslationEntity>builder()
            .id(id)
            .force(force)
            .resourceType(ResourceType.GLOBAL_TRANSLATION)
            .historyFactory(TextTranslation::new)
            .beforeDelete(e -> {
                if (e.getTemplate() != null) {
                    throw new HttpBadRequestException("Text translation is not global");
                }
            })
            .build();
        // The cache entry is evicted before the deleter runs, so eviction happens whatever the
        // deleter then decides.
        textTranslationCacheService.delete(id);
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.GLOBAL_TRANSLATION;
    }

    /**
     * A translation attached to a template is filtered out and reported as not found, so template
     * translations cannot be read through this path; roles are loaded for the same id under
     * GLOBAL_TRANSLATION.
     */
    public TextTranslation findById(final long id) {
        return textTranslationRepository
            .findById(id)
            .filter(e -> e.getTemplate() == null)
            .map(e ->
                new TextTranslation(e, resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.GLOBAL_TRANSLATION))
            )
            .orElseThrow(HttpNotFoundException::new);
    }

    /**
     * The factory here is the constructor of the TextTranslationExport class in core exports, not
     * the class of the same name in this package.
     */
    @Override
    public ResourcesExportResult<TextTranslationExport> export(final long userId, final Set<Long> resourceIds) {
        val operation = new ExportOperation<>(
            userId,
            resourceIds,
            ResourceType.GLOBAL_TRANSLATION,
            TextTranslationExport::new,
            TextTranslationEntity.class
        );
        return legacyResourceService.export(operation);
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TextTranslationExport> resources) {
        return legacyResourceService.validate(userId, resources, ResourceType.GLOBAL_TRANSLATION, List.of());
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<TextTranslationExport> resources) {
        // Import creates fresh entities and copies only the name, language and text from each
        // export; this copier leaves the template link untouched.
        val operation = new ImportOperation<>(
            userRoles,
            resources,
            ResourceType.GLOBAL_TRANSLATION,
            TextTranslationEntity::new,
            TextTranslation::new,
            (from, to) -> {
                to.setName(from.getName());
                to.setLanguage(from.getLanguage());
                to.setText(from.getText());
            }
        );
        legacyResourceService.importResources(operation);
    }

    /**
     * Listing reuses the generic list operation with a specification that keeps only entities
     * without a template, so the request's name search and paging see only global translations.
     */
    PageResponse<TextTranslation> list(final long userId, final SearchByNameRequest request) {
        val operation = new ListOperation<>(
            userId,
            request,
            ResourceType.GLOBAL_TRANSLATION,
            TextTranslation.class,
            TextTranslationEntity.class,
            TextTranslation::new,
            listSpecification()
        );
        return legacyResourceService.list(operation);
    }

    /**
     * The mapper copies request fields into a new entity; the model returned after the shared
     * service persists it feeds the cache record, so the cache holds the saved id and modification
     * time, not request values.
     */
    TextTranslation create(final TranslationRequest request) {
        val result = legacyResourceService.create(
            LegacyCreateOperation.<TranslationRequest, TextTranslation, TextTranslationEntity>builder()
                .entity(new TextTranslationEntity())
                .resourceType(ResourceType.GLOBAL_TRANSLATION)
                .request(request)
                .responseFactory(TextTranslation::new)
                .resourceMapper(getResourceMapper())
                .build()
        );
        textTranslationCacheService.put(
            new TextTranslationCache(result.getId().longValue(), result.getModifiedOn(), result.getName(), result.getLanguage(), result.getText())
        );
        return result;
    }

    /**
     * Update goes through the same mapper, which throws 404 for a template-bound entity before
     * copying any field, so the cache put below runs only for global translations.
     */
    TextTranslation update(final long id, final TranslationRequest request) {
        val result = legacyResourceService.update(
            LegacyUpdateOperation.<TranslationRequest, TextTranslation, TextTranslationEntity>builder()
                .id(id)
                .resourceType(ResourceType.GLOBAL_TRANSLATION)
                .request(request)
                .responseFactory(TextTranslation::new)
                .resourceMapper(getResourceMapper())
                .build()
        );
        textTranslationCacheService.put(
            new TextTranslationCache(result.getId().longValue(), result.getModifiedOn(), result.getName(), result.getLanguage(), result.getText())
        );
        return result;
    }

    /**
     * The lookup result is discarded; it only makes a missing or template-bound id fail with 404
     * before any roles change.
     */
    void updateRoles(final long translationId, List<RoleIdPermission> roles) {
        textTranslationRepository
            .findById(translationId)
            .filter(e -> e.getTemplate() == null)
            .orElseThrow(() -> new HttpNotFoundException(ResourceType.GLOBAL_TRANSLATION, translationId));
        resourceRoleService.update(translationId, ResourceType.GLOBAL_TRANSLATION, roles);
    }

    /**
     * Create and update share this mapper; the template check comes first, so nothing is copied
     * into an entity that belongs to a template.
     */
    private ResourceMapper<TranslationRequest, TextTranslationEntity> getResourceMapper() {
        return (from, to) -> {
            if (to.getTemplate() != null) {
                throw new HttpNotFoundException(ResourceType.GLOBAL_TRANSLATION, to.getId());
            }
            to.setName(from.getName());
            to.setLanguage(from.getLanguage());
            to.setText(from.getText());
        };
    }

    /**
     * The intersection cast makes the lambda Serializable as well. The predicate list holds one
     * condition, template IS NULL, and and() over a single predicate equals that predicate; any
     * further condition added to the list would be combined with AND.
     */
    private Specification<TextTranslationEntity> listSpecification() {
        return (Specification & Serializable) (root, query, criteriaBuilder) -> {
            val predicates = new ArrayList<Predicate>();
            predicates.add(criteriaBuilder.isNull(root.get(TextTranslationEntity_.template)));
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

}
