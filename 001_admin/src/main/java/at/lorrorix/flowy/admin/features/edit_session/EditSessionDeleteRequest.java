/*
 * Query parameters naming the resource whose edit session the caller ends.
 */
package at.lorrorix.flowy.admin.features.edit_session;

import at.lorrorix.flowy.core.enums.EditSessionType;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
final class EditSessionDeleteRequest {

	/**
	 * A missing id stays at the primitive default 0, which this minimum rejects.
	 */
	@Min(1)
	private long resourceId;

	@NotNull
	private EditSessionType resourceType;
}
