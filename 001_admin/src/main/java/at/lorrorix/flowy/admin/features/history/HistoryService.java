/*
 * Records resource changes through the core history service and serves them to admin users as a
 * paged list, a list of deletions, single-entry details and downloads of stored file payloads.
 * Super users skip per-user scoping: list and getDeletions switch to unrestricted queries, and
 * getHistoryById skips the role check. Non-super-user lookups go through the custom repository
 * with the caller's userId. Super-user deletion searches instead build a JPA Specification from
 * deletionsQuery and listQuery. Downloads read the entry's stored resource map, Base64-decode its
 * payload and set headers through the shared helpers.
 */
package at.lorrorix.flowy.admin.features.history;

import at.lorrorix.flowy.admin.features.history.models.History;
import at.lorrorix.flowy.admin.features.history.models.HistoryDelete;
import at.lorrorix.flowy.admin.features.history.models.HistoryFull;
import at.lorrorix.flowy.admin.features.history.models.HistoryResourceRoles;
import at.lorrorix.flowy.admin.features.history.requests.DeleteHistorySearchRequest;
import at.lorrorix.flowy.admin.features.history.requests.HistorySearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.entities.DeprecatedCreatableEntity_;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;
import at.lorrorix.flowy.core.history.entities.HistoryEntity_;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.history.services.HistoryCoreService;
import at.lorrorix.flowy.core.models.Resource;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.core.services.RoleCoreService;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class HistoryService {
    /**
     * Spring Data repository used for id lookups and for the Specification-based deletion search.
     */
    private final HistoryAdminRepository historyRepository;
    /**
     * Runs the user-scoped and super-user list and count queries that take the request objects
     * directly.
     */
    private final HistoryCustomRepository historyCustomRepository;
    private final ResourceRoleService resourceRoleService;
    private final HistoryCoreService historyCoreService;
    private final RoleCoreService roleCoreService;
    private final ObjectMapper objectMapper;
    private final UserRoleRepository userRoleRepository;

    /**
     * Both save overloads forward unchanged to the core service; one takes a raw map and the other
     * a Resource model.
     */
    public void save(HistoryAction action,
                     Map<String, Object> resource,
                     long resourceId,
                     ResourceType resourceType,
                     String resourceName) {
        historyCoreService.save(action, resource, resourceId, resourceType, resourceName);
    }

    public void save(HistoryAction action,
                     Resource resource,
                     long resourceId,
                     ResourceType resourceType,
                     String resourceName) {
        historyCoreService.save(action, resource, resourceId, resourceType, resourceName);
    }

    @NonNull
    PageResponse<History> list(long userId, @NonNull HistorySearchRequest request) {
        // One role lookup decides which query pair runs, so items and count always come from the
        // same scope.
        var isSuperUser = roleCoreService.hasRole(userId, SystemRole.SUPER_USER);

        var items = isSuperUser ? historyCustomRepository.findByForSuperUser(request) : historyCustomRepository.findBy(userId, request);
        // The total is counted separately from the page items so PageResponse can report the full
        // match count, not just the current page.
        var count = isSuperUser ? historyCustomRepository.countByForSuperUser(request) : historyCustomRepository.countBy(userId, request);

        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    @NonNull
    PageResponse<HistoryDelete> getDeletions(long userId, @NonNull DeleteHistorySearchRequest request) {
        if (roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            // Request pages are 1-based while PageRequest is 0-based, so page 1 becomes index 0;
            // newest deletions come first.
            var pageRequest = PageRequest.of(request.getPage() - 1, request.getSize(), Sort.by(Sort.Order.desc("createdOn")));

            // The two specifications are ANDed: action DELETE, the optional name and type filters,
            // and the optional date window.
            Page<HistoryEntity> page = historyRepository.findAll(
                deletionsQuery(request.getResourceName(), request.getResourceType())
                    .and(listQuery(request.getDateFrom(), request.getDateTill())),
                pageRequest
            );

            // Each entity on the page is mapped to HistoryDelete, and the page metadata is taken
            // from the Spring Page.
            return new PageResponse<>(page.map(HistoryDelete::new));
        }

        // Non-super users get only deletions the custom repository scopes to their userId.
        var items = historyCustomRepository.findDeletionsBy(userId, request);
        var count = historyCustomRepository.countDeletionsBy(userId, request);
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    @NonNull
    HistoryFull getHistoryById(long userId, long historyId) {
        // An unknown id fails with a not-found error before any access check.
        var historyEntity = historyRepository.findById(historyId)
            .orElseThrow(() -> new HttpNotFoundException("History was not found"));

        if (!roleCoreService.hasRole(userId, SystemRole.SUPER_USER)) {
            // Only the roles list is read from the stored resource snapshot; its role ids decide
            // access.
            var resource = objectMapper.convertValue(historyEntity.getResource(), HistoryResourceRoles.class);

            // Access is granted if the user holds at least one of the resource's roles, for
            // example role ids {3, 7} pass for a user holding role 7.
            var exists = userRoleRepository.existsByUserIdAndRoleIdIn(
                userId,
                resource.getRoles().stream().map(r -> r.getRole().getId()).collect(Collectors.toSet())
            );

            if (!exists) {
                throw new AccessDeniedException(
                    String.format(
                        "Missed permission to resource: %s #%s",
                        historyEntity.getResourceType(),
                        historyEntity.getResourceId()
                    )
                );
            }
        }

        return new HistoryFull(historyEntity);
    }

    @NonNull
    ResponseEntity<byte[]> downloadHistoryFileById(long userId, long historyId) {
        var history = historyRepository.findById(historyId)
            .orElseThrow(() -> new HttpNotFoundException("History was not found"));

        // The USE permission on the entry's resource is checked before any payload is decoded.
        resourceRoleService.checkPermission(userId, history.getResourceId(), history.getResourceType(), PermissionType.USE);

        // Only static resources, plugins and libraries store downloadable content; any other type
        // is rejected with a bad request.
        return switch (history.getResourceType()) {
            case STATIC_RESOURCE -> downloadStaticResourceFile(history);
            case PLUGIN -> downloadPluginJar(history);
            case LIBRARY -> downloadLibrary(history);
            default -> throw new HttpBadRequestException("Failed to download the file from '%s' history".formatted(history.getResourceType()));
        };
    }

    @NonNull
    private ResponseEntity<byte[]> downloadStaticResourceFile(@NonNull HistoryEntity history) {
        // The "file" key holds the Base64 content; if it is absent, the upload never happened and
        // the request fails.
        var rawFile = history.getResource().get("file");

        if (rawFile == null) {
            throw new HttpBadRequestException("The static resource file was not uploaded");
        }

        // The MIME type comes from the stored "contentType" value.
        ResponseEntity.BodyBuilder result = ResponseEntity.ok().contentType(MediaType.valueOf(history.getResource().get("contentType").toString()));

        prepareFilename(history.getResource().get("name"), result);

        // Content length is taken from the decoded byte count here, while plugins and libraries
        // use their stored "size".
        var file = Base64.getDecoder().decode(rawFile.toString());
        result.contentLength(file.length);

        return result.body(file);
    }

    @NonNull
    private ResponseEntity<byte[]> downloadPluginJar(@NonNull HistoryEntity history) {
        // The "jar" key holds the Base64-encoded archive; if it is absent, the request fails.
        var jar = history.getResource().get("jar");

        if (jar == null) {
            throw new HttpBadRequestException("The plugin was not uploaded");
        }

        ResponseEntity.BodyBuilder result = ResponseEntity.ok().contentType(at.lorrorix.flowy.admin.enums.MediaType.APPLICATION_JAVA_ARCHIVE.getValue());

        // Plugins store their name under "filename", not "name" as static resources do.
        prepareFilename(history.getResource().get("filename"), result);
        prepareSize(history.getResource().get("size"), result);

        return result.body(Base64.getDecoder().decode(jar.toString()));
    }

    @NonNull
    private ResponseEntity<byte[]> downloadLibrary(@NonNull HistoryEntity history) {
        // The "artifact" key holds the Base64 library content; if it is absent, the request fails.
        var artifact = history.getResource().get("artifact");

        if (artifact == null) {
            throw new HttpBadRequestException("The artifact was not uploaded");
        }

        // The stored "type" string must name a LibraryType constant, and it selects the response
        // media type.
        ResponseEntity.BodyBuilder result = ResponseEntity.ok().contentType(getLibraryMediaType(LibraryType.valueOf(history.getResource().get("type").toString())));

        prepareFilename(history.getResource().get("filename"), result);
        prepareSize(history.getResource().get("size"), result);

        return result.body(Base64.getDecoder().decode(artifact.toString()));
    }

    @NonNull
    private MediaType getLibraryMediaType(@NonNull LibraryType libraryType) {
        // The switch has no default, so it covers every LibraryType constant; GROOVY libraries are
        // served as Java archives.
        return switch (libraryType) {
            case GROOVY -> at.lorrorix.flowy.admin.enums.MediaType.APPLICATION_JAVA_ARCHIVE.getValue();
            case JS -> at.lorrorix.flowy.admin.enums.MediaType.TEXT_JAVASCRIPT.getValue();
            case PYTHON -> at.lorrorix.flowy.admin.enums.MediaType.TEXT_X_PYTHON.getValue();
        };
    }

    /**
     * When a name is stored, it adds an attachment Content-Disposition, e.g. "plugin.jar" yields
     * attachment; filename="plugin.jar". Otherwise the header is left out.
     */
    private void prepareFilename(@Nullable Object filename, @NonNull ResponseEntity.BodyBuilder result) {
        if (filename != null) {
            result.header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(filename.toString()).build().toString());
        }
    }

    /**
     * The stored size must be an Integer object, because the cast unboxes it; with no size, no
     * Content-Length is set here.
     */
    private void prepareSize(@Nullable Object size, @NonNull ResponseEntity.BodyBuilder result) {
        if (size != null) {
            result.contentLength((int) size);
        }
    }

    @NonNull
    private Specification<HistoryEntity> listQuery(@Nullable Date dateFrom, @Nullable Date dateTill) {
        return (root, query, builder) -> {
            var predicates = new ArrayList<Predicate>();

            if (dateFrom != null) {
                predicates.add(builder.greaterThanOrEqualTo(root.get(DeprecatedCreatableEntity_.createdOn), dateFrom));
            }

            if (dateTill != null) {
                predicates.add(builder.lessThan(root.get(DeprecatedCreatableEntity_.createdOn), dateTill));
            }

            return builder.and(predicates.toArray(Predicate[]::new));
        };
    }

    @NonNull
    private Specification<HistoryEntity> deletionsQuery(@Nullable String resourceName, @Nullable ResourceType resourceType) {
        return (root, query, builder) -> {
            var predicates = new ArrayList<Predicate>();

            predicates.add(builder.equal(root.get(HistoryEntity_.action), HistoryAction.DELETE));

            if (resourceName != null) {
                predicates.add(
                    builder.like(builder.lower(root.get(HistoryEntity_.resourceName)), "%" + resourceName.toLowerCase() + "%")
                );
            }

            if (resourceType != null) {
                predicates.add(builder.equal(root.get(HistoryEntity_.resourceType), resourceType));
            }

            return builder.and(predicates.toArray(Predicate[]::new));
        };
    }
}
