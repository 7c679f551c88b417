/*
 * Pairs a resource type with its generated and its existing resource version.
 */
package at.lorrorix.flowy.admin.features.entity.resources.models;

import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;

public record ResourceDiff(EntityResourceType resourceType, BaseResource generated, BaseResource existing) {
}
