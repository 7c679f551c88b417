/*
 * Holds a plugin's stored columns except the jar bytes, for building `Plugin` and `PluginRoles`
 * without loading the archive.
 */
package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.OffsetDateTime;
import java.util.List;

public record PluginFull(
    long id,
    String name,
    OffsetDateTime createdOn,
    OffsetDateTime modifiedOn,
    ActiveStatus status,
    String className,
    List<String> actions,
    String filename,
    Integer size
) {
}
