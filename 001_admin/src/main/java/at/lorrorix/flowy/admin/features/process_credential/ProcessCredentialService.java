/*
 * Manages process credentials for the admin side by building operation objects for delete, enable,
 * disable, list, import, export, create and update, each carrying callbacks, and handing them to
 * the shared resource services that run the common workflow. Create and update check that every
 * declared encrypted field exists in the submitted values, encrypt the entity through
 * CredentialsSecurity, then mirror the saved result into the credential cache. Delete unlinks the
 * credential from triggers and entities and evicts it from the cache. findById decides from the
 * caller's roles whether credential values are returned or blanked.
 */
package at.lorrorix.flowy.admin.features.process_credential;

import at.lorrorix.flowy.admin.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.core.models.exports.ProcessCredentialExport;
import at.lorrorix.flowy.admin.features.process_credential.requests.ProcessCredentialRequest;
import at.lorrorix.flowy.admin.features.process_credential.requests.ProcessCredentialSearchRequest;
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
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity_;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ProcessCredential;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.repositories.TriggerMessagingRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.core.services.RoleCoreService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.NonNull;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import static java.util.Objects.nonNull;

/**
 * Implements the Resource contract for the PROCESS_CREDENTIAL type, so generic resource code can
 * delete, export and import credentials through this class.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class ProcessCredentialService implements Resource<ProcessCredentialExport> {

    private final ProcessCredentialRepository processCredentialRepository;
    private final EntityRepository entityRepository;
    private final TriggerMessagingRepository triggerMessagingRepository;
    private final UserRoleRepository userRoleRepository;
    private final ProcessCredentialCustomRepository processCredentialCustomRepository;
    private final CredentialsSecurity credentialsSecurity;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceDeleterService resourceDeleterService;
    private final RoleCoreService roleCoreService;
    private final ResourceRoleService resourceRoleService;
    /**
     * Kept in step with the database: written after each create and update, and evicted inside the
     * delete instructions.
     */
    private final ProcessCredentialCacheService processCredentialCacheService;
    /**
     * Converts loosely typed request values and admin options into plain maps before they are
     * stored on the entity.
     */
    private final ObjectMapper objectMapper;

    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        // The callbacks are only configured here; ResourceDeleterService decides when they run and
        // how force interacts with the usage check.
        val operation = DeleteOperation.<ProcessCredential, ProcessCredentialEntity>builder()
                .id(id)
                .force(force)
                .resourceType(ResourceType.PROCESS_CREDENTIAL)
                .beforeDelete(s -> {
                    // Boolean.TRUE.equals treats a null isSystem as a normal credential, so only
                    // an explicit true blocks deletion.
                    if (Boolean.TRUE.equals(s.getIsSystem())) {
                        throw new HttpBadRequestException("Can't delete system credential");
                    }
                })
                .deleteInstructions(() -> {
                    // Clears references to this credential id in trigger messaging and entities,
                    // so no row keeps pointing at the removed credential, then drops the cached
                    // copy.
                    triggerMessagingRepository.clearCredential(id);
                    entityRepository.clearCredential(id);
                    processCredentialCacheService.delete(id);
                })
                .checkUsageInstructions(() -> Stream.concat(
                        triggerMessagingRepository.findTriggersByCredentialId(id).stream()
                                .map(t -> new ResourceIdName(t.getId(), t.getName(), ResourceType.TRIGGER_MESSAGING)),
                        entityRepository.findByCredentialId(id).stream()
                                .map(t -> new ResourceIdName(t.getId(), t.getName(), ResourceType.ENTITY))
                ).collect(Collectors.toSet()))
                .historyFactory(ProcessCredential::new)
                .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.PROCESS_CREDENTIAL;
    }

    @Override
    public ResourcesExportResult<ProcessCredentialExport> export(final long userId, final Set<Long> resourceIds) {
        return legacyResourceService.export(new ExportOperation<>(
                userId, resourceIds, ResourceType.PROCESS_CREDENTIAL, ProcessCredentialExport::new, ProcessCredentialEntity.class
        ));
    }

    @Override
    public List<ResourceImportResult> validateImport(final long userId, final List<ProcessCredentialExport> resources) {
        return legacyResourceService.validate(userId, resources, ResourceType.PROCESS_CREDENTIAL, List.of());
    }

    @Override
    public void importResources(final List<RoleEntity> userRoles, final List<ProcessCredentialExport> resources) {
        // The mapper merges an imported credential into the target entity. Scalar fields are
        // overwritten, while values and encrypted fields are only added and never replaced.
        final ImportOperation<ProcessCredentialExport, ProcessCredential, ProcessCredentialEntity> operation = new ImportOperation<>(
                userRoles, resources, ResourceType.PROCESS_CREDENTIAL,
                ProcessCredentialEntity::new, ProcessCredential::new, (from, to) -> {
            to.setName(from.getName());
            to.setType(from.getType());
            to.setStatus(from.getStatus());
            to.setIsGdprRelevant(from.getIsGdprRelevant());
            to.setIsSystem(from.getIsSystem());
            to.setAdminOptions(from.getAdminOptions());
            if (from.getValues() != null) {
                // putIfAbsent keeps existing keys on the target: existing {host:a} merged with
                // imported {host:b, port:1} gives {host:a, port:1}.
                from.getValues().forEach(to.getValues()::putIfAbsent);
            }
            // With no encrypted-field list on the target, the imported list is taken as it is;
            // otherwise entries are appended one by one.
            if (to.getEncryptedFields() == null) {
                to.setEncryptedFields(from.getEncryptedFields());
            } else if (from.getEncryptedFields() != null) {
                from.getEncryptedFields().forEach(encryptedField -> {
                    // Duplicates are detected by the field path string alone, so an imported entry
                    // for a path already present is skipped.
                    if (to.getEncryptedFields().stream().noneMatch(f -> f.getField().equals(encryptedField.getField()))) {
                        to.getEncryptedFields().add(encryptedField);
                    }
                });
            }
        }
        );
        legacyResourceService.importResources(operation);
    }

    /**
     * The status change and its history snapshot are done by ResourceService.updateStatus; this
     * method only supplies the id, user and factory.
     */
    FlowyId enable(final long id, final long userId) {
        final val operation = EnableOperation.<ProcessCredentialEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.PROCESS_CREDENTIAL)
                .historyFactory(ProcessCredential::new)
                .build();
        return resourceService.updateStatus(operation);
    }

    /**
     * Mirrors enable; the DisableOperation type is what selects the target status.
     */
    FlowyId disable(final long id, final long userId) {
        final val operation = DisableOperation.<ProcessCredentialEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(ResourceType.PROCESS_CREDENTIAL)
                .historyFactory(ProcessCredential::new)
                .build();
        return resourceService.updateStatus(operation);
    }

    /**
     * Paging, permission filtering and mapping are left to LegacyResourceService; this class
     * contributes only the status and type filter from listSpecification.
     */
    PageResponse<ProcessCredential> list(final long userId, final ProcessCredentialSearchRequest request) {
        return legacyResourceService.list(new ListOperation<>(
                userId, request, ResourceType.PROCESS_CREDENTIAL,
                ProcessCredential.class, ProcessCredentialEntity.class,
                ProcessCredential::new, listSpecification(request)
        ));
    }

    //spotless:off
    ProcessCredential findById(final long userId, final long id) {
        // The entity is loaded before the permission check, but a missing id is reported only
        // after it, so a non-super user with no role on the id gets AccessDeniedException even
        // when the credential does not exist.
        Optional<ProcessCredentialEntity> processCredentialOptional = processCredentialRepository.findById(id);

        // flag that decides if we need to hide values from process credential
        boolean needToHideValues = true;

        // SUPER_USER flag
        boolean isSuperUser = roleCoreService.hasRole(userId, SystemRole.SUPER_USER);

        // Super users see values without any per-resource role lookup.
        if (isSuperUser) {
            needToHideValues = false;
        } else {
            // check user roles for this resource
            List<ResourceRoleEntity> userResourceRoles = resourceRoleService.findByUserIdAndResource(userId, id, ResourceType.PROCESS_CREDENTIAL);

            // Any resource role grants viewing, so an empty role list means the caller may not see
            // the credential at all.
            if (userResourceRoles.isEmpty()) {
                throw new AccessDeniedException("Missed permission to VIEW resource: PROCESS_CREDENTIAL #" + id);
            }

            // if one of resource roles has edit permission then don't hide values
            if (userResourceRoles.stream().anyMatch(r->PermissionType.EDIT.equals(r.getPermissionType()))) {
                // One EDIT role among several is enough to reveal the values.
                needToHideValues = false;
            }
        }

        if(processCredentialOptional.isPresent()) {
            // All roles assigned to this credential are attached to the returned model, not just
            // those of the caller.
            List<ResourceRoleEntity> resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.PROCESS_CREDENTIAL);

            // init process credential model
            ProcessCredential processCredential = new ProcessCredential(processCredentialOptional.get(), resourceRoleEntities);

            if (needToHideValues) {
                // Only the values map is blanked: a user holding just VIEW roles gets the name,
                // type, status and encrypted-field list, but values come back as null.
                processCredential.setValues(null);
            }
            return processCredential;
        }
        throw new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, id);
    }
    //spotless:on

    <V, A> ProcessCredential create(final ProcessCredentialRequest<V, A> request, final ProcessCredentialType type) {
        // The credential type comes from the type argument rather than from the request, so each
        // caller fixes the type it creates.
        val operation = LegacyCreateOperation.<ProcessCredentialRequest<V, A>, ProcessCredential, ProcessCredentialEntity>builder()
                .entity(new ProcessCredentialEntity())
                .resourceType(ResourceType.PROCESS_CREDENTIAL)
                .request(request)
                .responseFactory(ProcessCredential::new)
                .resourceMapper((from, to) -> {
                    to.setType(type);
                    to.setName(from.getName());
                    to.setStatus(from.getStatus());
                    to.setIsGdprRelevant(from.getIsGdprRelevant());
                    // Values go through validateEncryptedFields first, so a request naming an
                    // encrypted field that is missing from values fails with 400 before anything
                    // is saved.
                    to.setValues(validateEncryptedFields(from));
                    to.setAdminOptions(objectMapper.convertValue(from.getAdminOptions(), new TypeReference<>() {
                    }));
                    // Encryption runs last in the mapper, after the values map has been set on the
                    // entity.
                    credentialsSecurity.encrypt(to, from.getEncryptedFields());
                })
                .build();
        ProcessCredential processCredential = legacyResourceService.create(operation);
        // The cache is filled from the persisted response, so it carries the id and modifiedOn
        // that the save produced.
        putInCache(processCredential);

        return processCredential;
    }

    <V, A> ProcessCredential update(final long id, final ProcessCredentialRequest<V, A> request, final ProcessCredentialType type) {
        final val operation = LegacyUpdateOperation.<ProcessCredentialRequest<V, A>, ProcessCredential, ProcessCredentialEntity>builder()
                .id(id)
                .resourceType(ResourceType.PROCESS_CREDENTIAL)
                .request(request)
                .responseFactory(ProcessCredential::new)
                .resourceMapper((from, to) -> {
                    // A stored credential of a different type is answered with 404, so an update
                    // through one credential type cannot alter a credential of another type.
                    if (type.equals(to.getType())) {
                        // Only an explicit FALSE allows renaming: system credentials and those
                        // whose isSystem is null keep their stored name, while their other fields
                        // are still updated.
                        if (Boolean.FALSE.equals(to.getIsSystem())) {
                            to.setName(from.getName());
                        }
                        to.setStatus(from.getStatus());
                        to.setIsGdprRelevant(from.getIsGdprRelevant());
                        to.setValues(validateEncryptedFields(from));
                        to.setAdminOptions(objectMapper.convertValue(from.getAdminOptions(), new TypeReference<>() {
                        }));
                        credentialsSecurity.encrypt(to, from.getEncryptedFields());
                        return;
                    }
                    // Thrown from inside the mapper, so the operation is aborted before the entity
                    // is saved or the cache is touched.
                    throw new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, id);
                })
                .build();
        ProcessCredential processCredential = legacyResourceService.update(operation);
        putInCache(processCredential);

        return processCredential;
    }

    /**
     * Each required key must map to a non-empty String. With required [url, token] and values
     * {url:"", token:5}, both fail and the message reads "Invalid [url, token] required fields.".
     */
    void validateRestValues(final List<String> requiredFields, final Map<String, Object> values) {
        List<String> badFields = requiredFields.stream()
                .filter(key -> {
                    if (values.containsKey(key)) {
                        final Object fieldValue = values.get(key);
                        // A null value or a non-String value fails the instanceof pattern and
                        // counts as bad, just like an empty string.
                        return !(fieldValue instanceof String value) || !StringUtils.hasLength(value);
                    }
                    // A key absent from values is also reported as bad.
                    return true;
                })
                .toList();
        if (!badFields.isEmpty()) {
            throw new HttpBadRequestException(String.format("Invalid [%s] required fields.", String.join(", ", badFields)));
        }
    }

    PageResponse<Usage> getProcessCredentialUsagesById(
            final long id,
            final long userId,
            @NonNull final PageableRequest request) {
        // The name lookup doubles as the existence check, so an unknown id gives 404 before any
        // usage query runs.
        IdNameProj idNameProj = processCredentialRepository.findNameById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.PROCESS_CREDENTIAL, id));
        // Super users see every usage; other users get results filtered by their own user id.
        if (userRoleRepository.existsByUserIdAndRoleName(userId, SystemRole.SUPER_USER.name())) {
            return processCredentialCustomRepository.findUsagesByIdNameProj(idNameProj, request);
        } else {
            return processCredentialCustomRepository.findUsagesByIdNameProjAndUserId(idNameProj, userId, request);
        }
    }

    /**
     * Converts the request values into a string-keyed map and checks each encrypted-field path
     * against it, returning the converted map for storage.
     */
    private <V, A> Map<String, Object> validateEncryptedFields(ProcessCredentialRequest<V, A> request) {
        Map<String, Object> values = objectMapper.convertValue(request.getValues(), new TypeReference<>() {
        });
        if (request.getEncryptedFields() != null) {
            // check all encrypted fields are defined in values
            request.getEncryptedFields().forEach(encryptedField -> {
                // Paths are split on dots, but at most two levels are checked: for
                // "auth.password.x" only the presence of password inside the auth map is verified.
                String[] fieldLevels = encryptedField.getField().split("\\.");
                boolean isValid;
                if (fieldLevels.length > 1) {
                    // For a two-level path the first level must itself be a Map; a scalar stored
                    // under that key makes the path invalid.
                    isValid = values.get(fieldLevels[0]) instanceof Map<?, ?> firstLevel
                            && firstLevel.containsKey(fieldLevels[1]);
                } else {
                    isValid = values.containsKey(fieldLevels[0]);
                }
                if (!isValid) {
                    // The first invalid path aborts the whole request; later paths are not
                    // checked.
                    throw new HttpBadRequestException("Encrypted field '" + encryptedField.getField() + "' is not defined");
                }
            });
        }
        return values;
    }

    /**
     * Both filters are optional and combined with AND; when neither is set, the predicate array is
     * empty and the resulting conjunction matches every credential.
     */
    private Specification<ProcessCredentialEntity> listSpecification(final ProcessCredentialSearchRequest request) {
        return (root, query, criteriaBuilder) -> {
            ArrayList<Predicate> predicates = new ArrayList<>();
            if (nonNull(request.getStatus())) {
                predicates.add(criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            }
            if (nonNull(request.getType())) {
                predicates.add(criteriaBuilder.equal(root.get(ProcessCredentialEntity_.type), request.getType()));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Copies the response fields into a ProcessCredentialCache entry; it is called only after a
     * successful create or update.
     */
    private void putInCache(@NonNull final ProcessCredential processCredential) {
        processCredentialCacheService.put(
                new ProcessCredentialCache(
                        processCredential.getId(),
                        processCredential.getModifiedOn(),
                        processCredential.getName(),
                        processCredential.getStatus(),
                        processCredential.getType(),
                        processCredential.getValues(),
                        processCredential.getEncryptedFields()
                )
        );
    }
}
