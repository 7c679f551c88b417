/*
 * Holds the settings for a Jira step that adds a comment to one issue; subclasses share equality
 * with inherited target-object fields.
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
public final class AddCommentJiraStepFields extends JiraStepFields {

	/**
	 * Both values must contain non-whitespace text and may be a cache path or a raw value.
	 */
	@NotBlank
	@Schema(description = "Issue key (e.g., PROJ-123). Supported: cache path, raw value.")
	private String issueKey;

	@NotBlank
	@Schema(description = "Comment body. Supported: cache path, raw value.")
	private String comment;
}
