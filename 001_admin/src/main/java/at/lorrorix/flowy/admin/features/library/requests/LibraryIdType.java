/*
 * Immutable pair of a library's numeric id and its library type.
 */
package at.lorrorix.flowy.admin.features.library.requests;

import at.lorrorix.flowy.core.enums.LibraryType;

public record LibraryIdType(long id,
                            LibraryType type) {
}
