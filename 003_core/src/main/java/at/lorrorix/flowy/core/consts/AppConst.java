/*
 * Shared constants for the core module: default language, token and scheme names, a JPA lock hint
 * and its value, default priorities, and entity execution and request-size limits. The private
 * constructor keeps the class from being instantiated.
 */
package at.lorrorix.flowy.core.consts;

public final class AppConst {

    public static final String DEFAULT_LANGUAGE = "en";

    public static final String RESOURCE_ROLES_RELATION = "resourceRoles";

    public static final String X_AUTH_TOKEN = "x-auth-token";

    public static final String BASIC = "Basic";

    public static final String JDBC_PARAMETER = "?";

    public static final String JPA_SKIP_LOCKED_HINT = "jakarta.persistence.lock.timeout";

    /**
     * Hibernate reads a lock timeout of -2, given with the hint above, as skip-locked, so locked
     * rows are passed over instead of waited on.
     */
    public static final String JPA_SKIP_LOCKED_VALUE = "-2";

    public static final String TEMPLATE_DATE_TOOL_VARIABLE = "dateTool";

    public static final short EVENT_PRIORITY = 64;

    public static final short ENTITY_PRIORITY = 64;

    public static final int ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS = 32;

    public static final int ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE = 32;

    public static final int ENTITY_MAX_REQUEST_SIZE = 1024;

    public static final String VARIABLE_PREFIX = "$.";

    private AppConst() {}

}
