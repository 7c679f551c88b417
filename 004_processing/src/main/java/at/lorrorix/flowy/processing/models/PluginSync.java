/*
 * Describes a plugin's name, active status, size, JAR bytes and modification time.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.OffsetDateTime;

public record PluginSync(
        String name, ActiveStatus status, long size, byte[] jar, OffsetDateTime modifiedOn) {
}
