/*
 * Collects an export's outcome: the exported items of type T and the ids of resources left out.
 * Both are final lists that start empty and have only getters, so callers fill them by adding to
 * the returned lists.
 */
package at.lorrorix.flowy.admin.features.resource.models;

import at.lorrorix.flowy.core.models.ResourceId;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ResourcesExportResult<T> {

  final List<T> exported = new ArrayList<>();

  final List<ResourceId> notExported = new ArrayList<>();
}
