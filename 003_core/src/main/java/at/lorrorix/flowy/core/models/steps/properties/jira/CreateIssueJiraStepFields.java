/*
 * Holds the settings for a Jira step that creates an issue: project, type and summary are
 * required, while assignee and reporter are nested objects that must be present.
 */
package at.lorrorix.flowy.core.models.steps.properties.jira;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public final class CreateIssueJiraStepFields extends JiraStepFields {

	@NotBlank
	@Schema(description = "Project key. Supported: cache path, raw value.")
	private String projectKey;

	@NotBlank
	@Schema(description = "Issue type (e.g., Bug, Task, Story). Supported: cache path, raw value.")
	private String issueType;

	@NotBlank
	@Schema(description = "Issue summary. Supported: cache path, raw value.")
	private String summary;

	@Schema(description = "Issue description. Supported: cache path, raw value.")
	private String description;

	/**
	 * Only non-null is checked here; the nested object's own constraints are not cascaded without
	 * a cascade marker.
	 */
	@NotNull
	private AssigneeUserJiraStepFields assignee;

	@NotNull
	private AssigneeUserJiraStepFields reporter;

	/**
	 * Typed as Object so it can hold a single cache path string or a list of cache paths.
	 */
	@Schema(description = "List of labels. Supported: cache path, list of cache paths.")
	private Object labels;

	/**
	 * Also typed as Object, so a single value or a list is accepted without type checks here.
	 */
	@Schema(description = "List of component names. Supported: cache path, raw value.")
	private Object components;

	@Schema(description = "Parent issue key for subtasks. Supported: cache path, raw value.")
	private String parent;

	/**
	 * Keys and values are not validated; the map may be null or empty.
	 */
	@Schema(description = "Custom fields as a map. Supported: cache path, raw value.")
	private Map<String, Object> customFields;
}
