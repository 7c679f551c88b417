/*
 * Immutable id, name and resource type triple that ModuleFull uses for its resources.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.enums.ResourceType;

public record ResourceIdName(long id,
                             String name,
                             ResourceType type) {
}
