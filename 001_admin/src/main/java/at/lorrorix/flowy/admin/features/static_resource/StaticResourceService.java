/*
 * Manages static resources, which are named files whose uploaded content type must fit their
 * StaticResourceType, on top of shared resource services. Most operations build an operation
 * object carrying the resource type, a history factory and mapping lambdas, then hand it to
 * ResourceService, LegacyResourceService or ResourceDeleterService. Upload, download and single
 * lookup use the repository directly, and upload writes its own EDIT history entry. File bytes are
 * set only by upload or import, never by the create or update mapper, so a resource is created
 * first and given content afterwards.
 */
package at.lorrorix.flowy.admin.features.static_resource;

import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.CreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ListOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.UpdateOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResource;
import at.lorrorix.flowy.core.models.exports.StaticResourceExport;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResourceFull;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResourceHistory;
import at.lorrorix.flowy.admin.features.static_resource.requests.StaticResourceRequest;
import at.lorrorix.flowy.admin.features.static_resource.requests.StaticResourceSearchRequest;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity_;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.entities.StaticResourceEntity_;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StaticResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.repositories.StaticResourceRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implements the generic Resource contract with StaticResourceExport as the export form; the
 * overridden methods belong to that contract, and the package-private ones serve the controller.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class StaticResourceService implements Resource<StaticResourceExport> {
    private final StaticResourceRepository staticResourceRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final HistoryService historyService;
    private final ResourceRoleService resourceRoleService;
    private final ResourceDeleterService resourceDeleterService;


    @Override
    public ResourcesExportResult<StaticResourceExport> export(long userId, @NonNull Set<Long> resourceIds) {
        // Export turns the selected entities into StaticResourceExport objects through that
        // class's constructor; the user id is passed along with the ids.
        return legacyResourceService.export(new ExportOperation<>(
                userId,
                resourceIds,
                getType(),
                StaticResourceExport::new,
                StaticResourceEntity.class
        ));
    }

    @Override
    public List<ResourceImportResult> validateImport(long userId, @NonNull List<StaticResourceExport> resources) {
        return legacyResourceService.validate(userId, resources, getType(), List.of());
    }

    @Override
    public void importResources(@NonNull List<RoleEntity> userRoles, @NonNull List<StaticResourceExport> resources) {
        ImportOperation<StaticResourceExport, StaticResourceHistory, StaticResourceEntity> operation = new ImportOperation<>(
                userRoles,
                resources,
                getType(),
                StaticResourceEntity::new,
                StaticResourceHistory::new,
                (from, to) -> {
                    to.setName(from.getName());
                    to.setStatus(from.getStatus());
                    to.setType(from.getType());
                    // A missing file stays null, which matches a resource that never had an
                    // upload; malformed Base64 makes decode throw IllegalArgumentException.
                    to.setFile(from.getFile() == null ? null : Base64.getDecoder().decode(from.getFile()));
                    to.setContentType(from.getContentType());
                }
        );

        legacyResourceService.importResources(operation);
    }

    @Override
    public DeleteResourceResult delete(long id, boolean force) {
        // ResourceDeleterService does the deletion; force is passed through unchanged, and the
        // history factory lets it build StaticResourceHistory entries.
        var operation = DeleteOperation.<StaticResourceHistory, StaticResourceEntity>builder()
                .id(id)
                .force(force)
                .resourceType(getType())
                .historyFactory(StaticResourceHistory::new)
                .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        // Every operation built in this class is tagged with this type, so the shared services,
        // role lookups and history all treat it as STATIC_RESOURCE.
        return ResourceType.STATIC_RESOURCE;
    }

    FlowyId create(@NonNull StaticResourceRequest request) {
        // Starts from a blank entity, and the mapper fills only name, status and type, so a new
        // resource has no file or content type until upload.
        var operation = CreateOperation.<StaticResourceRequest, StaticResourceEntity>builder()
                .entity(new StaticResourceEntity())
                .resourceType(getType())
                .request(request)
                .historyFactory(StaticResourceHistory::new)
                .resourceMapper(getResourceMapper())
                .build();
        return resourceService.create(operation);
    }

    FlowyId update(long id, @NonNull StaticResourceRequest request) {
        var operation = UpdateOperation.<StaticResourceRequest, StaticResourceEntity>builder()
                .id(id)
                .resourceType(getType())
                .request(request)
                .historyFactory(StaticResourceHistory::new)
                .resourceMapper(getResourceMapper())
                .checkInstructions(e -> {
                    // Once a file is stored (the content type is set), the type is frozen. For
                    // example, a PICTURE holding image/png cannot be changed to CSS, because the
                    // bytes would no longer fit the new type's content rules. A resource with no
                    // upload yet, or a request with the same type, passes.
                    if (e.getContentType() != null && e.getType() != request.getType())
                        throw new HttpBadRequestException("Can't update static resource type");
                })
                .build();
        return resourceService.update(operation);
    }

    @SneakyThrows
    FlowyId upload(long id, long userId, @NonNull MultipartFile multipartFile) {
        var entity = staticResourceRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(getType(), id));
        // Inactive resources are refused before the content-type check, so a disabled resource
        // reports this error even for a wrong file.
        if (ActiveStatus.INACTIVE.equals(entity.getStatus()))
            throw new HttpBadRequestException("The static resource is inactive");
        // Validation runs before any setter, so a rejected file leaves the entity unchanged.
        validateContentType(multipartFile.getContentType(), entity.getType());
        entity.setFile(multipartFile.getBytes());
        entity.setContentType(multipartFile.getContentType());
        // saveAndFlush writes the update to the database right away, before the history entry is
        // saved.
        staticResourceRepository.saveAndFlush(entity);
        // The EDIT entry snapshots the entity together with the uploading user's role rows on this
        // resource, keyed by id, type and current name.
        historyService.save(
                HistoryAction.EDIT,
                new StaticResourceHistory(entity, resourceRoleService.findByUserIdAndResource(userId, id, getType())),
                id,
                getType(),
                entity.getName()
        );
        return new FlowyId(entity.getId());
    }

    ResponseEntity<byte[]> download(long id) {
        var staticResource = staticResourceRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(getType(), id));
        // A missing file is reported before an inactive status, so an inactive resource without a
        // file gives the not-uploaded error.
        if (staticResource.getFile() == null)
            throw new HttpBadRequestException("The static resource file was not uploaded");
        if (ActiveStatus.INACTIVE.equals(staticResource.getStatus()))
            throw new HttpBadRequestException("The static resource is inactive");
        // The response type is parsed from the content type stored alongside the file.
        var result = ResponseEntity.ok()
                .contentType(MediaType.valueOf(staticResource.getContentType()));
        // the builder quotes and escapes the file name
        result.header(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(staticResource.getName()).build().toString());
        // Content-Length is the byte array length, for example 2048 for a 2 KiB image.
        result.contentLength(staticResource.getFile().length);
        return result.body(staticResource.getFile());
    }

    FlowyId enable(long id, long userId) {
        var operation = EnableOperation.<StaticResourceEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(getType())
                .historyFactory(StaticResourceHistory::new)
                .build();
        // Enable and disable differ only in the operation class; both go through
        // resourceService.updateStatus with the acting user's id.
        return resourceService.updateStatus(operation);
    }

    FlowyId disable(long id, long userId) {
        var operation = DisableOperation.<StaticResourceEntity>builder()
                .id(id)
                .userId(userId)
                .resourceType(getType())
                .historyFactory(StaticResourceHistory::new)
                .build();
        return resourceService.updateStatus(operation);
    }

    PageResponse<StaticResource> list(long userId, StaticResourceSearchRequest request) {
        // Supplies the DTO and entity classes, the StaticResource constructor for mapping rows,
        // and the filter specification; paging and the use of userId happen in
        // LegacyResourceService.
        return legacyResourceService.list(new ListOperation<>(
                userId,
                request,
                getType(),
                StaticResource.class,
                StaticResourceEntity.class,
                StaticResource::new,
                listSpecification(request)
        ));
    }

    StaticResourceFull findById(long id) {
        // An unknown id throws HttpNotFoundException; otherwise the entity is combined with every
        // role row for this resource.
        var staticResourceEntity = staticResourceRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException(getType(), id));
        var resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, getType());
        return new StaticResourceFull(staticResourceEntity, resourceRoleEntities);
    }

    /**
     * Shared by create and update; it never touches file or contentType, which only upload and
     * import set.
     */
    private ResourceMapper<StaticResourceRequest, StaticResourceEntity> getResourceMapper() {
        return (from, to) -> {
            to.setName(from.getName());
            to.setStatus(from.getStatus());
            to.setType(from.getType());
        };
    }

    private Specification<StaticResourceEntity> listSpecification(@NonNull StaticResourceSearchRequest request) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<StaticResourceEntity> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
            var predicates = new ArrayList<Predicate>();
            // Each criterion is added only when its request field is set; with none, and() over an
            // empty array is a conjunction that matches every row.
            if (request.getStatus() != null)
                predicates.add(criteriaBuilder.equal(root.get(ResourceStatusEntity_.status), request.getStatus()));
            if (request.getPermissionType() != null) {
                // The inner join keeps only resources with a role row whose permission is among
                // those preparePermissions returns for the requested level.
                Join<StaticResourceEntity, ResourceRoleEntity> resourceRolesJoin = root.join("resourceRoles", JoinType.INNER);
                predicates.add(resourceRolesJoin.get(ResourceRoleEntity_.permissionType)
                        .in(resourceRoleService.preparePermissions(request.getPermissionType())));
            }
            if (request.getType() != null) {
                predicates.add(criteriaBuilder.equal(root.get(StaticResourceEntity_.type), request.getType()));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    private void validateContentType(String contentType, @NonNull StaticResourceType type) {
        // A file without a Content-Type is refused before any type rule is checked.
        if (contentType == null)
            throw new HttpBadRequestException("The file must have Content-Type");

        // Since && binds tighter than ||, each clause rejects a mismatch for one resource type,
        // and types with no clause accept any content type. Examples: PICTURE accepts image/png
        // but rejects image/svg+xml and text/plain; CSS accepts only text/css; JS accepts
        // application/javascript or text/javascript; FONT accepts font/woff2,
        // application/vnd.ms-fontobject or image/svg+xml.
        if (StaticResourceType.PICTURE.equals(type) && (!contentType.startsWith("image") || contentType.equals("image/svg+xml")) ||
                StaticResourceType.CSS.equals(type) && !contentType.equals("text/css") ||
                StaticResourceType.JS.equals(type) && (!contentType.equals("application/javascript") && !contentType.equals("text/javascript")) ||
                StaticResourceType.FONT.equals(type) && (!contentType.startsWith("font") && !contentType.equals("application/vnd.ms-fontobject") && !contentType.equals("image/svg+xml"))
        )
            throw new HttpBadRequestException("The static resource with type '%s' can't upload the '%s' file".formatted(type, contentType));
    }
}
