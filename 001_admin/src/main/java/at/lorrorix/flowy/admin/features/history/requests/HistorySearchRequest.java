/*
 * Paged filter for the history list that narrows entries by resource id and resource type; both
 * fields are references, so either may be left unset.
 */
package at.lorrorix.flowy.admin.features.history.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.enums.ResourceType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class HistorySearchRequest extends PageableRequest {
    private Long resourceId;

    private ResourceType resourceType;
}
