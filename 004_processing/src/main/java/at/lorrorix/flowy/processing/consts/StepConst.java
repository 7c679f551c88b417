/*
 * String constants shared by the processing steps: JSON-path style variable names for REST and MCP
 * payloads, the flowy cache root and its cookies, a credential prefix, and a generic exception
 * key.
 */
package at.lorrorix.flowy.processing.consts;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StepConst {

    public static final String REST_REQUEST_VARIABLE = "$.restRequest";
    public static final String REST_RESPONSE_VARIABLE = "$.restResponse";
    public static final String MCP_RESPONSE_VARIABLE = "$.mcpResponse";

    /**
     * EventHandler uses this as the single top-level key that wraps the input of each
     * EVENT_HANDLER event.
     */
    public static final String BASE_CACHE_VARIABLE = "flowy";

    public static final String COOKIES_CACHE_VARIABLE = "$.flowy.cookies";

    public static final String CREDENTIAL_VARIABLE_PREFIX = "#";

    public static final String GENERIC_EXCEPTION = "exception";
}
