/*
 * Status-and-date search narrowed by a process id, which carries no constraint and may be left
 * out; the fields are exposed as separate query parameters.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class EventSearchByStatusAndProcessIdRequest extends EventSearchByStatusRequest {

    private Long processId;
}
