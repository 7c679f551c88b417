/*
 * Exposes plugin administration as a Spring service by building operation objects and handing them
 * to the shared resource services. Create, update, delete, enable, disable, import and export all
 * go through those services with the plugin resource type and `PluginHistory::new` as the history
 * snapshot. The request mapper copies only name, status, class name and actions, so the jar,
 * filename and size change only through `uploadJar` or import. `uploadJar` and `downloadJar` work
 * on the plugin entity directly through the repository, and `uploadJar` records its own history
 * entry.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.enums.MediaType;
import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.plugin.models.Plugin;
import at.lorrorix.flowy.core.models.exports.PluginExport;
import at.lorrorix.flowy.admin.features.plugin.models.PluginHistory;
import at.lorrorix.flowy.admin.features.plugin.models.PluginRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.CreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.UpdateOperation;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.ArtifactInformation;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.entities.PluginEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.http.ContentDisposition;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
@Transactional
public class PluginService implements Resource<PluginExport> {

    private final PluginAdminRepository pluginAdminRepository;
    private final CustomPluginRepository customPluginRepository;
    private final LegacyResourceService legacyResourceService;
    private final ResourceService resourceService;
    private final ResourceRoleService resourceRoleService;
    private final ResourceDeleterService resourceDeleterService;
    private final HistoryService historyService;

    /**
     * Hands deletion to the shared deleter, which uses `PluginHistory::new` to snapshot the
     * plugin; `force` is passed through unchanged.
     */
    @Override
    public DeleteResourceResult delete(final long id, final boolean force) {
        final var operation = DeleteOperation.<PluginRoles, PluginEntity>builder()
            .id(id)
            .force(force)
            .resourceType(ResourceType.PLUGIN)
            .historyFactory(PluginHistory::new)
            .build();
        return resourceDeleterService.delete(operation);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.PLUGIN;
    }

    /**
     * Starts from an empty `PluginEntity` filled by the mapper, so a new plugin has no jar,
     * filename or size until `uploadJar` is called.
     */
    FlowyId create(
        final PluginRequest request
    ) {
        final var operation = CreateOperation.<PluginRequest, PluginEntity>builder()
            .entity(new PluginEntity())
            .resourceType(ResourceType.PLUGIN)
            .request(request)
            .historyFactory(PluginHistory::new)
            .resourceMapper(this.getResourceMapper())
            .build();
        return resourceService.create(operation);
    }

    /**
     * Each selected entity and its role rows become one `PluginExport` through its constructor
     * reference.
     */
    @Override
    public ResourcesExportResult<PluginExport> export(
        final long userId,
        final Set<Long> resourceIds
    ) {
        return legacyResourceService.export(
            new ExportOperation<>(
                userId,
                resourceIds,
                ResourceType.PLUGIN,
                PluginExport::new,
                PluginEntity.class
            )
        );
    }

    /**
     * Delegates validation to the legacy service with the plugin type and an empty list as the
     * last argument.
     */
    @Override
    public List<ResourceImportResult> validateImport(
        final long userId,
        final List<PluginExport> resources
    ) {
        return legacyResourceService.validate(
            userId,
            resources,
            ResourceType.PLUGIN,
            List.of()
        );
    }

    @Override
    public void importResources(
        final List<RoleEntity> userRoles,
        final List<PluginExport> resources
    ) {
        final var operation = new ImportOperation<>(
            userRoles,
            resources,
            ResourceType.PLUGIN,
            PluginEntity::new,
            PluginHistory::new,
            (from, to) -> {
                to.setName(from.getName());
                to.setStatus(from.getStatus());
                to.setClassName(from.getClassName());
                to.setFilename(from.getFilename());
                to.setSize(from.getSize());
                // The export carries the archive as Base64 text, so it is decoded back to bytes
                // here; a missing jar stays null, and text that is not valid Base64 makes the
                // decoder throw `IllegalArgumentException`.
                to.setJar(from.getJar() == null ? null : Base64.getDecoder().decode(from.getJar()));
                to.setActions(from.getActions());
            }
        );
        legacyResourceService.importResources(operation);
    }

    /**
     * The mapper leaves the jar, filename and size alone, so an update keeps the archive uploaded
     * earlier.
     */
    FlowyId update(
        final long id,
        final PluginRequest request
    ) {
        final var operation = UpdateOperation.<PluginRequest, PluginEntity>builder()
            .id(id)
            .resourceType(ResourceType.PLUGIN)
            .request(request)
            .historyFactory(PluginHistory::new)
            .resourceMapper(this.getResourceMapper())
            .build();
        return resourceService.update(operation);
    }

    @NonNull
    @SneakyThrows
    ArtifactInformation uploadJar(
        final long pluginId,
        final long userId,
        @NonNull final MultipartFile multipartFile
    ) {
        final var filename = multipartFile.getOriginalFilename();
        // The suffix check is case-sensitive, so "tool.jar" passes and "tool.JAR" is rejected as
        // an unsupported type.
        if (filename == null || !filename.endsWith(".jar")) {
            throw new HttpBadRequestException("Unsupported file type.");
        }

        final var pluginEntity = pluginAdminRepository
            .findById(pluginId)
            .orElseThrow(() -> new HttpNotFoundException(ResourceType.PLUGIN, pluginId));

        // Only an inactive plugin is refused; any other status accepts a new archive.
        if (ActiveStatus.INACTIVE.equals(pluginEntity.getStatus())) {
            throw new HttpBadRequestException("The plugin is inactive");
        }

        // No repository save follows, so the new jar, filename and size reach the database only if
        // the loaded entity is managed and flushed by the surrounding transaction.
        pluginEntity.setJar(multipartFile.getBytes());

        pluginEntity.setFilename(filename);
        // The entity stores the size as an int, while the returned `ArtifactInformation` keeps the
        // long value from the upload.
        pluginEntity.setSize((int) multipartFile.getSize());

        // The history entry carries only this user's role rows for the plugin, looked up by user,
        // plugin id and type.
        historyService.save(
            HistoryAction.EDIT,
            new PluginHistory(pluginEntity, resourceRoleService.findByUserIdAndResource(userId, pluginId, ResourceType.PLUGIN)),
            pluginId,
            ResourceType.PLUGIN,
            pluginEntity.getName()
        );

        return new ArtifactInformation(pluginId, filename, multipartFile.getSize());
    }

    /**
     * Unlike upload, this does not check the status, so an inactive plugin's archive can still be
     * downloaded.
     */
    ResponseEntity<byte[]> downloadJar(
        final long id
    ) {
        final var plugin = pluginAdminRepository.findById(id)
            .orElseThrow(() -> new HttpNotFoundException(ResourceType.PLUGIN, id));

        if (plugin.getJar() == null) {
            throw new HttpBadRequestException("The plugin was not uploaded");
        }

        final var result = ResponseEntity
            .ok()
            .contentType(MediaType.APPLICATION_JAVA_ARCHIVE.getValue());
        // The attachment filename and the content length are set only when stored; if they are
        // missing, the bytes are still sent without those headers.
        if (plugin.getFilename() != null) {
            result.header("Content-Disposition", ContentDisposition.attachment().filename(plugin.getFilename()).build().toString());
        }
        if (plugin.getSize() != null) {
            result.contentLength(plugin.getSize());
        }
        return result
            .body(plugin.getJar());
    }

    /**
     * Enable and disable differ only in the operation type passed to `updateStatus`; both record
     * history through `PluginHistory::new`.
     */
    FlowyId enable(
        final long id,
        final long userId
    ) {
        final var operation = EnableOperation.<PluginEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(ResourceType.PLUGIN)
            .historyFactory(PluginHistory::new)
            .build();
        return resourceService.updateStatus(operation);
    }

    FlowyId disable(
        final long id,
        final long userId
    ) {
        final var operation = DisableOperation.<PluginEntity>builder()
            .id(id)
            .userId(userId)
            .resourceType(ResourceType.PLUGIN)
            .historyFactory(PluginHistory::new)
            .build();
        return resourceService.updateStatus(operation);
    }

    /**
     * Reads through `findPluginById` and attaches every role row of the plugin, not only the
     * calling user's.
     */
    @SneakyThrows
    PluginRoles findById(
        final long id
    ) {
        final var plugin = pluginAdminRepository.findPluginById(id)
            .orElseThrow(() -> new HttpNotFoundException(ResourceType.PLUGIN, id));
        return new PluginRoles(plugin, resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.PLUGIN));
    }

    /**
     * Runs two queries, one for the page of items and one for the total count, both filtered by
     * the user and the search request.
     */
    PageResponse<Plugin> list(
        final long userId,
        final ResourceSearchRequest request
    ) {
        final var items = customPluginRepository.getPlugins(userId, request);
        final var count = customPluginRepository.getPluginCount(userId, request);
        // The second argument is the number of items actually returned, not the requested page
        // size: page 2 returning 7 of 27 matches gives (2, 7, 27, items).
        return new PageResponse<>(request.getPage(), items.size(), count, items);
    }

    /**
     * Shared by create and update; it copies no archive fields.
     */
    private ResourceMapper<PluginRequest, PluginEntity> getResourceMapper() {
        return (from, to) -> {
            to.setName(from.getName());
            to.setStatus(from.getStatus());
            to.setClassName(from.getClassName());
            to.setActions(from.getActions());
        };
    }

}
