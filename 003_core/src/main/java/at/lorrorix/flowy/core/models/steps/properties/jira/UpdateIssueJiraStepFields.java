/*
 * Holds the inputs for a Jira step that updates an existing issue, adding to the fields inherited
 * from JiraStepFields; Lombok's equals also compares those inherited fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.jira;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class UpdateIssueJiraStepFields extends JiraStepFields {
    /**
     * Within this class only issueKey and assignee carry constraints, so every other field may be
     * left null.
     */
    @NotBlank
    @Schema(description = "Issue key (e.g., PROJ-123). Supported: cache path, raw value.")
    private String issueKey;

    @Schema(description = "Issue summary. Supported: cache path, raw value.")
    private String summary;

    @Schema(description = "Issue description. Supported: cache path, raw value.")
    private String description;

    @NotNull
    private AssigneeUserJiraStepFields assignee;

    /**
     * Typed as Object so either a single cache path string or a list of paths can bind here.
     */
    @Schema(description = "List of labels. Supported: cache path, list of cache paths.")
    private Object addLabels;

    @Schema(description = "List of labels. Supported: cache path, list of cache paths.")
    private Object removeLabels;

    @Schema(description = "List of component names. Supported: cache path, raw value.")
    private Object components;

    @Schema(description = "Parent issue key for subtasks. Supported: cache path, raw value.")
    private String parent;

    @Schema(description = "Custom fields to update as a map. Supported: cache path, raw value.")
    private Map<String, Object> customFields;
}
