/*
 * Flat projection of a library's metadata, GDPR flag, file name and size, without artifact bytes.
 */
package at.lorrorix.flowy.admin.features.library.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;

import java.time.OffsetDateTime;

public record LibraryFull(
		long id,
		String name,
		OffsetDateTime createdOn,
		OffsetDateTime modifiedOn,
		ActiveStatus status,
		Boolean isGdprRelevant,
		LibraryType type,
		Long size,
		String filename) {}
