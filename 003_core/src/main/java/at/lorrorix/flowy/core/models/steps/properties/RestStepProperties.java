/*
 * Describes an HTTP call: the method, the URL, query parameters, headers and body, with timeout
 * and retry settings. The call writes the response to targetObject and the status code to
 * restResponseCode. Script evaluation is inherited from ScriptEngineStepProperties.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.Charset;
import at.lorrorix.flowy.core.enums.steps.AuthType;
import at.lorrorix.flowy.core.enums.steps.RestAction;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.validation.RetryCodesConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The body is taken from the first one set of body, bodyScript and bodyTemplate.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class RestStepProperties extends ScriptEngineStepProperties {

    /**
     * Its name is used as the HTTP method.
     */
    @NotNull
    private RestAction action;

    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Null means no Authorization header is added from the credential.
     */
    private AuthType authType;

    /**
     * Must be non-blank whether it holds a script or a literal URL.
     */
    @NotBlank(message = "Target URL must not be blank")
    @Schema(description = "Supported: scripting, raw value.")
    private String targetUrl;

    /**
     * May be null, since no empty map is set as a default.
     */
    @Schema(description = "Supported: scripting, raw values.")
    private Map<String, String> queryParams;

    @Schema(description = "Supported: scripting, raw values.")
    private Map<String, String> headers;

    /**
     * One of three body sources, together with bodyScript and bodyTemplate.
     */
    @Schema(description = "Supported: scripting, raw values.")
    private Map<String, String> body;

    @Schema(description = "Supported: scripting, raw value.")
    private String bodyScript;

    @Valid
    private BodyTemplate bodyTemplate;

    @NotNull
    @Charset
    private String encoding = "UTF-8";

    /**
     * Inclusive range 100 to 60000 milliseconds.
     */
    @Min(value = 100, message = "Timeout must be greater than or equal to 100")
    @Max(value = 60_000, message = "Timeout must be less than or equal to 60000")
    private int timeout = 5000;

    /**
     * Null passes, and 0 is the smallest value allowed.
     */
    @Min(0)
    private Integer retryAfterMs;

    @RetryCodesConstraint
    private List<Integer> retryOnCodes;

    /**
     * Null passes, but when it is set at least one attempt is required.
     */
    @Min(1)
    private Integer retryAttempts;

    /**
     * Extension given to the file name of multipart parts.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String fileExtension;

    /**
     * The whole string must be "$." followed by word characters or dots. For example "$.response"
     * passes, while "response" and "$.a-b" fail.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    /**
     * Uses the same path rule as targetObject, and it is required, so every call stores its status
     * code.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Rest response code is not valid path")
    private String restResponseCode;

    /**
     * Where the response headers are stored; null stores none.
     */
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Headers object is not valid path")
    private String headersObject;

}
