/*
 * Transactional service behind the storage endpoints. Searches go through the custom criteria
 * repository, while create, update, delete and lookup use the storage and process repositories.
 * Operations on an existing entry first load it, or its process id, and then require USE
 * permission on that process through ResourceRoleService. Unknown ids raise HttpNotFoundException,
 * and create and update return a Storage view of the saved entity.
 */
package at.lorrorix.flowy.admin.features.storage;

import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.features.storage.models.Storage;
import at.lorrorix.flowy.admin.features.storage.models.StorageFull;
import at.lorrorix.flowy.admin.features.storage.requests.StorageSearchRequest;
import at.lorrorix.flowy.admin.features.storage.requests.StorageUpsertRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.StorageEntity;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.StorageValueWrapper;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import jakarta.transaction.Transactional;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@Transactional
@AllArgsConstructor
class StorageService {

    private static final String STORAGE_NOT_FOUND_MESSAGE = "Storage #%s was not found";

    private final CustomStorageRepository customStorageRepository;
    private final StorageRepository storageRepository;
    private final ProcessRepository processRepository;
    private final ResourceRoleService resourceRoleService;
    private final PageRequestService pageRequestService;

    PageResponse<Storage> getStorages(final StorageSearchRequest request, final long userId) {
        // The order field is validated against the Storage projection before the criteria query
        // uses it as an attribute name.
        this.pageRequestService.validationOrderField(Storage.class, request);

        // Page and total run as two separate queries with the same filters.
        final List<Storage> items = this.customStorageRepository.getStorages(userId, request);
        final long count = this.customStorageRepository.count(userId, request);
        return new PageResponse<>(
                request.getPage(),
                request.getSize(),
                count,
                items
        );
    }

    Storage create(final StorageUpsertRequest request) {
        final StorageEntity storage = new StorageEntity();
        storage.setKey(request.getKey());
        // A new entry gets a fresh value wrapper, while update changes the value inside the
        // existing wrapper.
        storage.setValueWrapper(new StorageValueWrapper(request.getValue()));
        // getReferenceById returns a proxy without querying the process, so no not-found check
        // happens here, unlike in update.
        storage.setProcess(this.processRepository.getReferenceById(request.getProcessId()));
        storage.setExpireOn(request.getExpireOn());

        return new Storage(this.storageRepository.save(storage));
    }

    Storage update(final long id, final StorageUpsertRequest request, final long userId) {
        final StorageEntity storage = this.storageRepository.findById(id).orElseThrow(
                () -> new HttpNotFoundException(String.format(STORAGE_NOT_FOUND_MESSAGE, id))
        );
        // Both the current and the new process are checked, so an entry can be moved neither out
        // of nor into a process the user may not use.
        checkProcessPermission(userId, storage.getProcess().getId());
        checkProcessPermission(userId, request.getProcessId());
        // The process is loaded rather than referenced, so an unknown id gives a 404 before any
        // field changes.
        final ProcessEntity process = this.processRepository.findById(request.getProcessId()).orElseThrow(
                () -> new HttpNotFoundException(String.format("Process #%s was not found", request.getProcessId()))
        );

        storage.setKey(request.getKey());
        storage.getValueWrapper().setValue(request.getValue());
        storage.setProcess(process);
        storage.setExpireOn(request.getExpireOn());

        return new Storage(this.storageRepository.save(storage));
    }

    void delete(final long id, final long userId) {
        // Only the process id is fetched, which is enough for the check; a missing entry gives a
        // 404 before anything is deleted.
        checkProcessPermission(
                userId,
                this.storageRepository
                        .findProcessIdById(id)
                        .orElseThrow(
                                () -> new HttpNotFoundException(String.format(STORAGE_NOT_FOUND_MESSAGE, id))
                        )
        );
        this.storageRepository.deleteById(id);
    }

    StorageFull findById(final long id, final long userId) {
        final StorageEntity storageEntity = this.storageRepository.findById(id).orElseThrow(
                () -> new HttpNotFoundException(String.format(STORAGE_NOT_FOUND_MESSAGE, id))
        );

        // The permission check runs before the full view, including its value, is built.
        checkProcessPermission(userId, storageEntity.getProcess().getId());

        return new StorageFull(storageEntity);
    }

    /**
     * Every check asks for USE permission on a process, the same level the controller annotations
     * require.
     */
    private void checkProcessPermission(final long userId, final long processId) {
        this.resourceRoleService.checkPermission(userId, processId, ResourceType.PROCESS, PermissionType.USE);
    }

}
