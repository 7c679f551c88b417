/*
 * Holds the settings for a Jira step that moves one issue through a workflow transition.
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
public final class TransitionIssueJiraStepFields extends JiraStepFields {

	@NotBlank
	@Schema(description = "Issue key (e.g., PROJ-123). Supported: cache path, raw value.")
	private String issueKey;

	/**
	 * Kept as a string, so a cache path works, and only non-blankness is checked, not numeric
	 * form.
	 */
	@NotBlank
	@Schema(description = "Transition ID. Supported: cache path, raw value.")
	private String transitionId;
}
