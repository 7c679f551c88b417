/*
 * Holds the settings for a Jira step that fetches one issue by key, optionally narrowing the
 * returned fields or expanding extra data.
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
public final class GetIssueJiraStepFields extends JiraStepFields {

	@NotBlank
	@Schema(description = "Issue key (e.g., PROJ-123). Supported: cache path, raw value.")
	private String issueKey;

	/**
	 * Optional and unvalidated; a null leaves the field selection out of the step's settings.
	 */
	@Schema(
			description =
					"A list of fields to return for each issue, use it to retrieve a subset of fields. Supported: cache path, raw value.")
	private String fields;

	@Schema(
			description =
					"Use expand to include additional information about issues in the response. Supported: cache path, raw value.")
	private String expand;
}
