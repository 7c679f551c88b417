/*
 * Admin-side service for script libraries. Create, update, enable, disable, delete, export,
 * validate and import are each packed into an operation object tagged with ResourceType.LIBRARY
 * and, for most, a LibraryHistory factory. Those operations go to the shared resource services, so
 * the code here is mostly mapping. Upload and download work on the stored artifact directly
 * through the repository. Upload checks the file suffix against the library type, and the active
 * status, before replacing bytes, filename and size and writing an EDIT history entry. Download
 * serves those bytes back with headers built from the same fields.
 */
package at.lorrorix.flowy.admin.features.library;

import at.lorrorix.flowy.admin.features.history.HistoryService;
import at.lorrorix.flowy.admin.features.library.models.Library;
import at.lorrorix.flowy.core.models.exports.LibraryExport;
import at.lorrorix.flowy.admin.features.library.models.LibraryHistory;
import at.lorrorix.flowy.admin.features.library.models.LibraryRoles;
import at.lorrorix.flowy.admin.features.library.requests.LibrariesRequest;
import at.lorrorix.flowy.admin.features.library.requests.LibraryRequest;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.models.ResourcesExportResult;
import at.lorrorix.flowy.admin.features.resource.models.operations.CreateOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DeleteOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.DisableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.EnableOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ExportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.ImportOperation;
import at.lorrorix.flowy.admin.features.resource.models.operations.UpdateOperation;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.admin.features.resource.services.Resource;
import at.lorrorix.flowy.admin.features.resource.services.ResourceDeleterService;
import at.lorrorix.flowy.admin.features.resource.services.ResourceService;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.models.ArtifactInformation;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.entities.LibraryEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.HttpHeaders.CONTENT_DISPOSITION;

@Service
@Transactional
@RequiredArgsConstructor
public class LibraryService implements Resource<LibraryExport> {
	/**
	 * Injected through the constructor Lombok generates for final fields. customLibraryRepository
	 * serves only the paged listing, and libraryAdminRepository serves single-library lookups.
	 */
	private final LibraryAdminRepository libraryAdminRepository;
	private final CustomLibraryRepository customLibraryRepository;
	private final LegacyResourceService legacyResourceService;
	private final ResourceService resourceService;
	private final ResourceRoleService resourceRoleService;
	private final ResourceDeleterService resourceDeleterService;
	private final HistoryService historyService;

	/**
	 * force is passed through unchanged; ResourceDeleterService decides what it permits.
	 */
	@Override
	public DeleteResourceResult delete(final long id, final boolean force) {
		final var operation = DeleteOperation
				.<Library, LibraryEntity>builder()
				.id(id)
				.force(force)
				.resourceType(ResourceType.LIBRARY)
				.historyFactory(LibraryHistory::new)
				.build();
		return resourceDeleterService.delete(operation);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.LIBRARY;
	}

	/**
	 * LibraryExport::new is the factory that turns each LibraryEntity plus its role entities into
	 * one export item.
	 */
	@Override
	public ResourcesExportResult<LibraryExport> export(final long userId, final Set<Long> resourceIds) {
		return legacyResourceService.export(new ExportOperation<>(
				userId,
				resourceIds,
				ResourceType.LIBRARY,
				LibraryExport::new,
				LibraryEntity.class));
	}

	@Override
	public List<ResourceImportResult> validateImport(final long userId, final List<LibraryExport> resources) {
		return legacyResourceService.validate(userId, resources, ResourceType.LIBRARY, List.of());
	}

	@Override
	public void importResources(final List<RoleEntity> userRoles, final List<LibraryExport> resources) {
		final ImportOperation<LibraryExport, LibraryHistory, LibraryEntity> operation = new ImportOperation<>(
				userRoles,
				resources,
				ResourceType.LIBRARY,
				LibraryEntity::new,
				LibraryHistory::new,
				(from, to) -> {
					to.setName(from.getName());
					to.setStatus(from.getStatus());
					to.setType(from.getType());
					to.setIsGdprRelevant(from.getIsGdprRelevant());
					// The export carries the artifact as Base64 text, which is decoded back to
					// bytes here. A null artifact stays null, and text that is not valid Base64
					// makes the decoder throw IllegalArgumentException.
					to.setArtifact(from.getArtifact() == null ? null : Base64.getDecoder().decode(from.getArtifact()));
					to.setFilename(from.getFilename());
					to.setSize(from.getSize());
				});
		legacyResourceService.importResources(operation);
	}

	/**
	 * Starts from a fresh LibraryEntity. The shared mapper fills only name, status, type and GDPR
	 * flag, so a new library has no artifact until upload runs.
	 */
	FlowyId create(final LibraryRequest request) {
		final var operation = CreateOperation
				.<LibraryRequest, LibraryEntity>builder()
				.entity(new LibraryEntity())
				.resourceType(ResourceType.LIBRARY)
				.request(request)
				.historyFactory(LibraryHistory::new)
				.resourceMapper(getResourceMapper())
				.build();
		return resourceService.create(operation);
	}

	/**
	 * Uses the same mapper as create, so an update never touches the stored artifact, filename or
	 * size.
	 */
	FlowyId update(final long id, final LibraryRequest request) {
		final var operation = UpdateOperation
				.<LibraryRequest, LibraryEntity>builder()
				.id(id)
				.resourceType(ResourceType.LIBRARY)
				.request(request)
				.historyFactory(LibraryHistory::new)
				.resourceMapper(getResourceMapper())
				.build();
		return resourceService.update(operation);
	}

	@NonNull
	@SneakyThrows
	ArtifactInformation upload(final long id, final long userId, @NonNull final MultipartFile multipartFile) {
		// Only the type is read first, so an unsupported file is rejected before the full entity
		// is loaded.
		final var type = libraryAdminRepository
				.findTypeById(id)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.LIBRARY, id));
		final var filename = multipartFile.getOriginalFilename();
		final var extension = type.getExtension();

		// A null original filename counts as unsupported. endsWith is case-sensitive, so a suffix
		// that differs only in letter case is rejected.
		if (filename == null || !filename.endsWith(extension)) {
			throw new HttpBadRequestException("Unsupported file type.");
		}

		final var libraryEntity = libraryAdminRepository
				.findById(id)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.LIBRARY, id));

		// Inactive libraries cannot take a new artifact. This check runs after the suffix check,
		// so a wrong file type is reported first.
		if (ActiveStatus.INACTIVE.equals(libraryEntity.getStatus())) {
			throw new HttpBadRequestException("The library is inactive");
		}

		libraryEntity.setArtifact(multipartFile.getBytes());
		libraryEntity.setFilename(filename);
		libraryEntity.setSize(multipartFile.getSize());

		// History is written after the setters, so the LibraryHistory snapshot, which
		// Base64-encodes the entity's artifact, records the new bytes. The roles attached are
		// those the uploading user holds on this library.
		historyService.save(
				HistoryAction.EDIT,
				new LibraryHistory(
						libraryEntity,
						resourceRoleService.findByUserIdAndResource(userId, id, ResourceType.LIBRARY)
				),
				id,
				ResourceType.LIBRARY,
				libraryEntity.getName());

		// Reports the multipart size, the same value just stored on the entity.
		return new ArtifactInformation(id, filename, multipartFile.getSize());
	}

	/**
	 * A missing library gives not found; a library without an artifact gives bad request.
	 */
	ResponseEntity<byte[]> download(final long id) {
		final var library = libraryAdminRepository
				.findById(id)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.LIBRARY, id));

		if (library.getArtifact() == null) {
			throw new HttpBadRequestException("The library was not uploaded");
		}

		final var result = ResponseEntity
				.ok()
				.contentType(getMediaType(library.getType()));

		// Without a stored filename, no Content-Disposition header is sent.
		if (library.getFilename() != null) {
			result.header(CONTENT_DISPOSITION, ContentDisposition.attachment().filename(library.getFilename()).build().toString());
		}

		// Content-Length is set only when a size was stored. It is the size recorded at upload or
		// import, not recomputed from the bytes.
		if (library.getSize() != null) {
			result.contentLength(library.getSize());
		}

		return result.body(library.getArtifact());
	}

	/**
	 * Enable and disable build the same operation shape and share updateStatus; only the operation
	 * class tells them apart.
	 */
	FlowyId enable(final long id, final long userId) {
		final var operation = EnableOperation
				.<LibraryEntity>builder()
				.id(id)
				.userId(userId)
				.resourceType(ResourceType.LIBRARY)
				.historyFactory(LibraryHistory::new)
				.build();
		return resourceService.updateStatus(operation);
	}

	FlowyId disable(final long id, final long userId) {
		final var operation = DisableOperation
				.<LibraryEntity>builder()
				.id(id)
				.userId(userId)
				.resourceType(ResourceType.LIBRARY)
				.historyFactory(LibraryHistory::new)
				.build();
		return resourceService.updateStatus(operation);
	}

	/**
	 * Reads the LibraryFull projection, which has no artifact field, and pairs it with every role
	 * entry for this library.
	 */
	LibraryRoles findById(final long id) {
		final var library = libraryAdminRepository
				.findLibraryById(id)
				.orElseThrow(() -> new HttpNotFoundException(ResourceType.LIBRARY, id));
		final var resourceRoleEntities = resourceRoleService.findByResourceIdAndResourceType(id, ResourceType.LIBRARY);
		return new LibraryRoles(library, resourceRoleEntities);
	}

	/**
	 * Runs two queries with the same filter, one for the page's items and one for the total. The
	 * second PageResponse argument is the number of items actually returned. For example, with 23
	 * matches and 10 items per page, that number is 3 on the last page.
	 */
	PageResponse<Library> list(final long userId, final LibrariesRequest request) {
		final var items = customLibraryRepository.getLibraries(userId, request);
		final var count = customLibraryRepository.getLibraryCount(userId, request);
		return new PageResponse<>(request.getPage(), items.size(), count, items);
	}

	/**
	 * The switch expression covers every LibraryType case with no default, so adding a constant
	 * without a case fails compilation, and a null type throws NullPointerException. The project's
	 * MediaType enum supplies the Spring MediaType through getValue.
	 */
	private MediaType getMediaType(final LibraryType libraryType) {
		return switch (libraryType) {
			case GROOVY -> at.lorrorix.flowy.admin.enums.MediaType.APPLICATION_JAVA_ARCHIVE.getValue();
			case JS -> at.lorrorix.flowy.admin.enums.MediaType.TEXT_JAVASCRIPT.getValue();
			case PYTHON -> at.lorrorix.flowy.admin.enums.MediaType.TEXT_X_PYTHON.getValue();
		};
	}

	/**
	 * Copies only metadata. Artifact, filename and size are set solely by upload or import.
	 */
	private ResourceMapper<LibraryRequest, LibraryEntity> getResourceMapper() {
		return (from, to) -> {
			to.setName(from.getName());
			to.setStatus(from.getStatus());
			to.setType(from.getType());
			to.setIsGdprRelevant(from.getIsGdprRelevant());
		};
	}
}
