/*
 * Holds the settings for a Jira step that runs a JQL search, with paging by token and optional
 * field selection and expansion.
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
public final class SearchIssuesJiraStepFields extends JiraStepFields {

	/**
	 * The only required value; it must contain non-whitespace text.
	 */
	@NotBlank
	@Schema(description = "JQL query string. Supported: cache path, raw value.")
	private String jql;

	/**
	 * Kept as a string so a cache path can be given; when the value is omitted it stays "50", and
	 * no numeric format is checked here.
	 */
	@Schema(
			description =
					"Maximum number of results to return per page (default: 50). Supported: cache path, raw value.")
	private String maxResults = "50";

	/**
	 * Optional and unvalidated; a null value leaves the paging token unset.
	 */
	@Schema(
			description =
					"The token for a page to fetch that is not the first page. Supported: cache path, raw value.")
	private String nextPageToken;

	@Schema(
			description =
					"A list of fields to return for each issue, use it to retrieve a subset of fields. Supported: cache path, raw value.")
	private String fields;

	@Schema(
			description =
					"Use expand to include additional information about issues in the response. Supported: cache path, raw value.")
	private String expand;
}
