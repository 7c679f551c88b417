/*
 * Custom storage queries: a page of rows and the matching total, both filtered for the given user.
 */
package at.lorrorix.flowy.admin.features.storage;

import at.lorrorix.flowy.admin.features.storage.models.Storage;
import at.lorrorix.flowy.admin.features.storage.requests.StorageSearchRequest;

import java.util.List;

interface CustomStorageRepository {

    List<Storage> getStorages(long userId, StorageSearchRequest request);

    long count(long userId, StorageSearchRequest request);

}
