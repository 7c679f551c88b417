/*
 * Holds the settings for a Jira step that attaches a cached file to an issue, with an optional
 * name override.
 */
package at.lorrorix.flowy.core.models.steps.properties.jira;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public final class AttachFileJiraStepFields extends JiraStepFields {

	@NotBlank
	@Schema(description = "Issue key (e.g., PROJ-123). Supported: cache path, raw value.")
	private String issueKey;

	/**
	 * Must be a cache path such as "$.upload.data": a literal "$." followed by word characters or
	 * dots, so "upload" is rejected.
	 */
	@NotNull
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	@Schema(description = "Cache path to the file to attach. Supported: cache path.")
	private String file;

	/**
	 * Null passes, since Bean Validation treats a null as valid for a pattern; a given value needs
	 * at least one non-whitespace character, and (?s) lets it span lines.
	 */
	@Pattern(regexp = "(?s).*\\S.*", message = "Filename must not be blank")
	@Schema(description = "Optional filename override. Supported: cache path, raw value.")
	private String filename;
}
