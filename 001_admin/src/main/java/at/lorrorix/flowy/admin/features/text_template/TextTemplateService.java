/*
 * Admin-side management of text templates and their translations, kept in step with a template
 * cache. The Resource methods (delete, export, validate, import) and the template create, update
 * and list calls each build an operation object with mapping lambdas and hand it to
 * LegacyResourceService or ResourceDeleterService. After a template or translation is created,
 * updated or deleted, the same call updates TextTemplateCacheService, so cache entries are built
 * from the saved result rather than from the request. Usage lookups go through the custom
 * repository, and PDF and HTML previews share one rendering path that fills variables with their
 * example values.
 */
package at.lorrorix.flowy.admin.features.text_template;

import at.lorrorix.flowy.admin.cache.services.TextTemplateCacheService;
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
import at.lorrorix.flowy.admin.features.text_template.models.TextTemplate;
import at.lorrorix.flowy.core.models.exports.TextTemplateExport;
import at.lorrorix.flowy.admin.features.text_template.models.TextTemplateFull;
import at.lorrorix.flowy.core.models.exports.VariableConfigExport;
import at.lorrorix.flowy.admin.features.text_template.requests.TemplateTranslationRequest;
import at.lorrorix.flowy.admin.features.text_template.requests.TextTemplateRequest;
import at.lorrorix.flowy.admin.features.text_template.requests.TextTemplateSearchRequest;
import at.lorrorix.flowy.admin.features.translation.TextTranslation;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.cache.models.TextTemplateCache;
import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.components.PdfGenerator;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ResourceEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity_;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity_;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.VariableConfig;
import at.lorrorix.flowy.core.repositories.TextTranslationRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TextTemplateService implements Resource<TextTemplateExport> {

    private final TextTranslationRepository textTranslationRepository;

    /**
     * Template table access used for lookups by id, the name projection for usages and the stored
     * engine type read when building cache entries.
     */
    private final TextTemplateAdminRepository textTemplateRepository;

    /**
     * Runs the usage queries, which match on template name and return PageResponse pages directly.
     */
    private final TextTemplateCustomRepository textTemplateCustomRepository;

    private final UserRoleRepository userRoleRepository;

    private final LegacyResourceService legacyResourceService;

    private final ResourceRoleService resourceRoleService;

    /**
     * Cache written after every template and translation change in this class; it is keyed by
     * template id, with translations addressed by template id plus translation id.
     */
    private final TextTemplateCacheService textTemplateCacheService;

    private final PdfGenerator pdfGenerator;

    private final TextTemplateProcessor textTemplateProcessor;

    private final ResourceDeleterService resourceDeleterService;

    @Override
    public DeleteResourceResult delete(final long templateId, final boolean force) {
        // Deletion is described as an operation; the deleter service runs the beforeDelete check,
        // the delete instructions and the TextTemplateFull history snapshot, and returns the
        // result built from them.
        final var operation = DeleteOperation.<TextTemplate, TextTemplateEntity>builder()
                .id(templateId)
                .force(force)
                .resourceType(ResourceType.TEXT_TEMPLATE)
                .beforeDelete(
                        (s) -> {
                            // Boolean.TRUE.equals treats a null isSystem as not a system template,
                            // so only templates explicitly flagged true are protected from
                            // deletion.
                            if (Boolean.TRUE.equals(s.getIsSystem())) {
                                throw new HttpBadRequestException("Can't delete system template");
                            }
                        })
                .deleteInstructions(
                        () -> {
                            // Translation rows point at the template, so they are removed by
                            // template id together with the template, and the cached copy is
                            // evicted so it cannot outlive the stored row.
                            textTranslationRepository.deleteByTemplateId(templateId);
                            textTemplateCacheService.delete(templateId);
                        })
                .historyFactory(TextTemplateFull::new)
                .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.TEXT_TEMPLATE;
    }

    @Override
    public ResourcesExportResult<TextTemplateExport> export(final long userId, final Set<Long> resourceIds) {
        // Export is fully delegated; TextTemplateExport::new turns each selected entity into its
        // export form for the given user and ids.
        return legacyResourceService.export(new ExportOperation<>(
                userId, resourceIds, ResourceType.TEXT_TEMPLATE, TextTemplateExport::new, TextTemplateEntity.class));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<TextTemplateExport> resources) {
        // The empty list passes no template-specific checks, so validation relies only on the
        // generic checks in LegacyResourceService.
        return legacyResourceService.validate(userId, resources, ResourceType.TEXT_TEMPLATE, List.of());
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<TextTemplateExport> resources) {
        final ImportOperation<TextTemplateExport, TextTemplateFull, TextTemplateEntity> operation = new ImportOperation<>(
                userRoles,
                resources,
                ResourceType.TEXT_TEMPLATE,
                TextTemplateEntity::new,
                TextTemplateFull::new,
                (from, to) -> {
                    to.setName(from.getName());
                    to.setBody(from.getBody());
                    to.setIsSystem(from.getIsSystem());
                    to.setEngine(from.getEngine());
                    // A null map stays null instead of becoming empty; each value is cast to
                    // VariableConfigExport and rebuilt as a VariableConfig with the same
                    // htmlFormat flag and example.
                    to.setVariableConfigs(from.getVariableConfigs() == null
                            ? null
                            : from.getVariableConfigs().entrySet().stream()
                                    .collect(Collectors.toMap(
                                            Map.Entry::getKey,
                                            e -> new VariableConfig(
                                                    ((VariableConfigExport) e.getValue()).isHtmlFormat(),
                                                    ((VariableConfigExport) e.getValue()).getExample()))));

                    // Exports without translations are accepted; when present, each translation is
                    // saved as a new row linked to the entity being filled.
                    if (from.getTranslations() != null) {
                        from.getTranslations().forEach(translation -> {
                            final TextTranslationEntity textTranslationEntity = new TextTranslationEntity();
                            textTranslationEntity.setName(translation.getName());
                            textTranslationEntity.setText(translation.getText());
                            textTranslationEntity.setLanguage(translation.getLanguage());
                            textTranslationEntity.setTemplate(to);
                            textTranslationRepository.save(textTranslationEntity);
                        });
                    }
                });
        legacyResourceService.importResources(operation);
    }

    PageResponse<TextTemplate> list(final long userId, final TextTemplateSearchRequest request) {
        // Generic listing with the optional isSystem filter from listSpecification added to the
        // query.
        return legacyResourceService.list(new ListOperation<>(
                userId,
                request,
                ResourceType.TEXT_TEMPLATE,
                TextTemplate.class,
                TextTemplateEntity.class,
                TextTemplate::new,
                listSpecification(request)));
    }

    /**
     * Returns the entity together with its resource roles, and throws HttpNotFoundException when
     * the id is unknown.
     */
    TextTemplateFull findById(final long templateId) {
        final var textTemplateEntity =
                textTemplateRepository.findById(templateId).orElseThrow(HttpNotFoundException::new);
        return new TextTemplateFull(
                textTemplateEntity,
                resourceRoleService.findByResourceIdAndResourceType(templateId, ResourceType.TEXT_TEMPLATE));
    }

    /**
     * The mapper sets no isSystem value, so templates created here keep whatever default the new
     * entity carries.
     */
    TextTemplateFull create(final TextTemplateRequest request) {
        final var operation = LegacyCreateOperation.<TextTemplateRequest, TextTemplateFull, TextTemplateEntity>
                        builder()
                .entity(new TextTemplateEntity())
                .resourceType(ResourceType.TEXT_TEMPLATE)
                .request(request)
                .responseFactory(TextTemplateFull::new)
                .resourceMapper((from, to) -> {
                    to.setName(from.getName());
                    to.setBody(from.getBody());
                    to.setEngine(from.getEngine());
                    to.setVariableConfigs(from.getVariableConfigs());
                })
                .build();
        final var result = legacyResourceService.create(operation);

        // A brand-new template has no translations, so its cache entry starts with an empty list;
        // the engine type comes from the stored entity because the request carries none.
        textTemplateCacheService.put(new TextTemplateCache(
                result.getId(),
                result.getModifiedOn(),
                result.getName(),
                result.getEngine(),
                // Admin does not change the type; it is read from the stored template.
                textTemplateRepository.getReferenceById(result.getId()).getType(),
                result.getBody(),
                new ArrayList<>(),
                result.getVariableConfigs()));
        return result;
    }

    /**
     * The update goes through LegacyUpdateOperation, and the cache entry is then rebuilt in full
     * from the saved result.
     */
    TextTemplateFull update(final long templateId, final TextTemplateRequest request) {
        final var operation = LegacyUpdateOperation.<TextTemplateRequest, TextTemplateFull, TextTemplateEntity>
                        builder()
                .id(templateId)
                .resourceType(ResourceType.TEXT_TEMPLATE)
                .request(request)
                .responseFactory(TextTemplateFull::new)
                .resourceMapper((from, to) -> {
                    // The name is only replaced when isSystem is explicitly false; both true and
                    // null keep the stored name, while body, engine and variables always change.
                    if (Boolean.FALSE.equals(to.getIsSystem())) {
                        to.setName(from.getName());
                    }
                    to.setBody(from.getBody());
                    to.setEngine(from.getEngine());
                    to.setVariableConfigs(from.getVariableConfigs());
                })
                .build();

        final var result = legacyResourceService.update(operation);
        // The translation list is reloaded from the repository instead of taken from the old cache
        // entry, so the refreshed entry carries every stored translation of this template.
        textTemplateCacheService.update(new TextTemplateCache(
                result.getId(),
                result.getModifiedOn(),
                result.getName(),
                result.getEngine(),
                // Admin does not change the type; it is read from the stored template.
                textTemplateRepository.getReferenceById(result.getId()).getType(),
                result.getBody(),
                textTranslationRepository.findByTemplateId(templateId).stream()
                        .map(e ->
                                new TextTranslationCache(e.getId(), e.getModifiedOn(), e.getName(), e.getLanguage(), e.getText()))
                        .collect(Collectors.toList()),
                result.getVariableConfigs()));
        return result;
    }

    /**
     * Pages in the request count from 1, while Spring pages count from 0: page 1 with size 20
     * becomes PageRequest index 0, rows 0 to 19, sorted by name.
     */
    PageResponse<TextTranslation> findTranslations(final long templateId, final SearchByNameRequest request) {
        final PageRequest pageRequest =
                PageRequest.of(request.getPage() - 1, request.getSize(), Sort.by("name"));

        return new PageResponse<>(textTranslationRepository
                .findAll(translationsListSpecification(templateId, request.getName()), pageRequest)
                .map(TextTranslation::new));
    }

    /**
     * The template must exist first; a missing id gives a not-found error naming the type and id,
     * and no translation is saved.
     */
    TextTranslation createTranslation(final long templateId, final TemplateTranslationRequest request) {
        final var textTemplateEntity = textTemplateRepository
                .findById(templateId)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TEXT_TEMPLATE, templateId));

        final TextTranslationEntity textTranslationEntity = new TextTranslationEntity();
        textTranslationEntity.setName(request.getName());
        textTranslationEntity.setLanguage(request.getLanguage());
        textTranslationEntity.setText(request.getText());
        textTranslationEntity.setTemplate(textTemplateEntity);

        final var result = textTranslationRepository.save(textTranslationEntity);

        // The cache receives the saved entity's id and modification time, which the request does
        // not have.
        textTemplateCacheService.addTranslation(
                templateId,
                new TextTranslationCache(result.getId(), result.getModifiedOn(), result.getName(), result.getLanguage(), result.getText()));

        return new TextTranslation(result);
    }

    TextTranslation updateTranslation(
            final long templateId, final long translationId, final TemplateTranslationRequest request) {
        // Looking up by translation id and template id together means a translation that belongs
        // to another template is reported as not found.
        final var textTranslationEntity = textTranslationRepository
                .findByIdAndTemplateId(translationId, templateId)
                .orElseThrow(HttpNotFoundException::new);

        textTranslationEntity.setName(request.getName());
        textTranslationEntity.setLanguage(request.getLanguage());
        textTranslationEntity.setText(request.getText());
        final var result = textTranslationRepository.save(textTranslationEntity);

        textTemplateCacheService.updateTranslation(
                templateId,
                new TextTranslationCache(result.getId(), result.getModifiedOn(), result.getName(), result.getLanguage(), result.getText()));

        return new TextTranslation(result);
    }

    /**
     * The existence check is scoped to the template; the cache entry is removed before the row is
     * deleted, and an unknown pair throws HttpNotFoundException without touching either.
     */
    void deleteTranslation(final long templateId, final long translationId) {
        if (textTranslationRepository.existsByIdAndTemplateId(translationId, templateId)) {
            textTemplateCacheService.deleteTranslation(templateId, translationId);
            textTranslationRepository.deleteById(translationId);
        } else {
            throw new HttpNotFoundException();
        }
    }

    /**
     * Same template-scoped lookup as updateTranslation, with no cache access.
     */
    TextTranslation findTranslation(final long templateId, final long translationId) {
        return textTranslationRepository
                .findByIdAndTemplateId(translationId, templateId)
                .map(TextTranslation::new)
                .orElseThrow(HttpNotFoundException::new);
    }

    /**
     * Renders the template with example values and hands the resulting markup to PdfGenerator;
     * invalid bodies fail in getFileContent with a bad-request error.
     */
    byte[] createPdf(
            final String templateBody,
            final Map<String, VariableConfig> variableConfigs,
            final TemplateEngineType type) {
        return pdfGenerator.generate(getFileContent(templateBody, variableConfigs, type));
    }

    /**
     * Same rendering as createPdf, returning the markup itself as bytes.
     */
    byte[] createHtml(
            final String templateBody,
            final Map<String, VariableConfig> variableConfigs,
            final TemplateEngineType type) {
        return getFileContent(templateBody, variableConfigs, type).getBytes();
    }

    private Specification<TextTemplateEntity> listSpecification(final TextTemplateSearchRequest request) {
        // The intersection cast makes the lambda serializable as well as a Specification.
        return (Specification<TextTemplateEntity> & Serializable) (root, query, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();
            // With isSystem null no predicate is added, and an and() over an empty array matches
            // every row, so the list is unfiltered.
            if (request.getIsSystem() != null) {
                predicates.add(criteriaBuilder.equal(root.get(TextTemplateEntity_.isSystem), request.getIsSystem()));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[] {}));
        };
    }

    /**
     * Usages are looked up by the template's name, so the name is loaded first; an unknown id is a
     * not-found error before any usage query runs.
     */
    PageResponse<Usage> getTextTemplateUsagesById(
            final long templateId, final long userId, @NonNull final PageableRequest request) {
        final var nameProj = textTemplateRepository
                .findNameById(templateId)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.TEXT_TEMPLATE, templateId));

        // Super users see usages across all data, while other users only get the usages tied to
        // their own user id.
        if (userRoleRepository.existsByUserIdAndRoleName(userId, SystemRole.SUPER_USER.name())) {
            return textTemplateCustomRepository.findUsagesByName(nameProj.getName(), request);
        } else {
            return textTemplateCustomRepository.findUsagesByNameAndUserId(nameProj.getName(), userId, request);
        }
    }

    private Specification<TextTranslationEntity> translationsListSpecification(
            final Long templateId, final String name) {

        // The template id predicate is always present, so results never include another template's
        // translations.
        return (Specification<TextTranslationEntity> & Serializable) (root, query, criteriaBuilder) -> {
            final var predicates = new ArrayList<Predicate>();
            predicates.add(criteriaBuilder.equal(
                    root.get(TextTranslationEntity_.template).get(BaseEntity_.id), templateId));

            // Optional case-insensitive substring match: a name of "Inv" becomes the pattern
            // "%inv%" compared against the lowercased name, matching "Invoice" and "Reinvoice".
            if (Objects.nonNull(name)) {
                predicates.add(criteriaBuilder.like(
                        criteriaBuilder.lower(root.get(ResourceEntity_.name)),
                        "%" + name.toLowerCase() + "%"));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[] {}));
        };
    }

    // Renders the template with each variable's example value; variables without an example are left out
    @NonNull
    private String getFileContent(
            @NonNull final String templateBody,
            final Map<String, VariableConfig> variables,
            @NonNull final TemplateEngineType type) {
        try {
            // Two maps are passed: example values as variable data and the full configs. With a
            // having example "x" and b having none, the first map is {a=x} and the second holds
            // both; the filter also keeps a null example out of Collectors.toMap, which rejects
            // null values.
            return textTemplateProcessor.process(
                    type,
                    templateBody,
                    variables == null
                            ? new HashMap<>()
                            : variables.entrySet().stream()
                                    .filter(e -> e.getValue().getExample() != null)
                                    .collect(Collectors.toMap(
                                            Map.Entry::getKey,
                                            e -> e.getValue().getExample())),
                    variables == null ? new HashMap<>() : variables);
        } catch (final Exception e) {
            // An exception without a cause reports its own message.
            throw new HttpBadRequestException(String.format("Bad html body: %s", Objects.requireNonNullElse(e.getCause(), e)
                    .getMessage()));
        }
    }
}
