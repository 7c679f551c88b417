/*
 * Filter for deletion history: an optional case-insensitive name fragment and a resource type, on
 * top of the inherited page and date fields.
 */
package at.lorrorix.flowy.admin.features.history.requests;

import at.lorrorix.flowy.admin.requests.DeprecatedSearchByDateRequest;
import at.lorrorix.flowy.core.enums.ResourceType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class DeleteHistorySearchRequest extends DeprecatedSearchByDateRequest {
    private String resourceName;

    private ResourceType resourceType;
}
