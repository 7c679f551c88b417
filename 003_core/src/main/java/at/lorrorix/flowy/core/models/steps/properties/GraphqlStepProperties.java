/*
 * Holds the settings of a GraphQL call: target URL, query, string variables and headers, an
 * optional credential, and two required dollar paths for the response body and status code;
 * equality includes the inherited script-engine fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GraphqlStepProperties extends ScriptEngineStepProperties {

	@Schema(description = "Supported: cache path, raw value.")
	private String credentialName;

	@NotBlank
	private String targetUrl;

	@NotBlank
	private String query;

	/**
	 * Both maps start empty, so input that omits them leaves empty maps rather than null.
	 */
	private Map<String, String> variables = new HashMap<>();

	private Map<String, String> headers = new HashMap<>();

	@NotNull
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	private String targetObject;

	@NotNull
	@Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
	private String responseCode;

	private Integer timeout = 5000;

}
