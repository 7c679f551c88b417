/*
 * Bundles the inputs for finding missed resources: the steps JSON, which step property holds a
 * resource reference, that resource's type, the resources imported alongside, and a resource
 * repository.
 */
package at.lorrorix.flowy.admin.features.process.models;

import at.lorrorix.flowy.admin.enums.ResourceStepPropertyNameType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.BaseExport;
import at.lorrorix.flowy.core.repositories.ResourceRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record MissedResourcesArguments(
    JsonNode stepsJsonNode,
    ResourceStepPropertyNameType resourceFieldName,
    ResourceType resourceType,
    List<? extends BaseExport> relatedResourcesToImport,
    ResourceRepository<?> resourceRepository
) {
}
