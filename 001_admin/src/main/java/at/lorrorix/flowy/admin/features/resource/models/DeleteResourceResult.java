/*
 * Deletion outcome: the resource id paired with usages listed as ResourceIdName entries.
 */
package at.lorrorix.flowy.admin.features.resource.models;

import at.lorrorix.flowy.core.models.ResourceIdName;

import java.util.List;

public record DeleteResourceResult(long id, List<ResourceIdName> usages) {}
