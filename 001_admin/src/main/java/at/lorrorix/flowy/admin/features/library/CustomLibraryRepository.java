/*
 * Custom query contract for libraries a user may see: a filtered page and the matching total for
 * the same filters.
 */
package at.lorrorix.flowy.admin.features.library;

import at.lorrorix.flowy.admin.features.library.models.Library;
import at.lorrorix.flowy.admin.features.library.requests.LibrariesRequest;

import java.util.List;

public interface CustomLibraryRepository {
    List<Library> getLibraries(long userId, LibrariesRequest request);

    long getLibraryCount(long userId, LibrariesRequest request);
}
