/*
 * Status-and-date search that can also filter by process name.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class ProcessSearchByEventStatusAndProcessNameRequest extends EventSearchByStatusRequest {

	/**
	 * Size only checks non-null values, so an omitted name passes but a one-character name is
	 * rejected.
	 */
	@Size(min = 2)
	private String processName;
}
