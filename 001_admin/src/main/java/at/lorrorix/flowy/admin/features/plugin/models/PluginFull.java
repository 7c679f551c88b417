package at.lorrorix.flowy.admin.features.plugin.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.util.Date;
import java.util.List;

/**
 * Plugin row data with no jar field, so reading it never loads the archive bytes.
 */
public record PluginFull(
    long id,
    String name,
    Date createdOn,
    Date modifiedOn,
    ActiveStatus status,
    String className,
    List<String> actions,
    String filename,
    Integer size
) {
}
