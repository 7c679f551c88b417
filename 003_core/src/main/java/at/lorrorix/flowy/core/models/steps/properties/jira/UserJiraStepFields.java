/*
 * Identifies a user by email, on top of the inherited Jira fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.jira;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public final class UserJiraStepFields extends JiraStepFields {

	/**
	 * Required here, unlike the optional email in AssigneeUserJiraStepFields.
	 */
	@NotBlank
	@Schema(description = "User email. Supported: cache path, raw value.")
	private String email;
}
