/*
 * Names of the caches for processes, text templates and translations, each trigger kind,
 * validation rules, process credentials and settings. Four of them come in pairs, a plain cache
 * and a matching -name cache: processes, text templates, validation rules and process credentials.
 * Any code that names a cache by string must use these exact values to reach the same cache.
 */
package at.lorrorix.flowy.core.consts;

public final class CacheConst {

    public static final String PROCESS_CACHE = "process-cache";
    public static final String PROCESS_NAME_CACHE = "process-name-cache";
    public static final String TEXT_TEMPLATE_CACHE = "text-template-cache";
    public static final String TEXT_TEMPLATE_NAME_CACHE = "text-template-name-cache";
    public static final String TEXT_TRANSLATION_CACHE = "text-translation-cache";
    /**
     * Each trigger kind (REST, MCP, cron, event handler, messaging) has its own separate cache.
     */
    public static final String TRIGGER_REST_CACHE = "trigger-rest-cache";
    public static final String TRIGGER_MCP_CACHE = "trigger-mcp-cache";
    public static final String TRIGGER_CRON_CACHE = "trigger-cron-cache";
    public static final String TRIGGER_EVENT_HANDLER_CACHE = "trigger-event-handler-cache";
    public static final String TRIGGER_MESSAGING_CACHE = "trigger-messaging-cache";
    public static final String VALIDATION_RULE_CACHE = "validation-rule-cache";
    public static final String VALIDATION_RULE_NAME_CACHE = "validation-rule-name-cache";
    public static final String PROCESS_CREDENTIAL_CACHE = "process-credential-cache";
    public static final String PROCESS_CREDENTIAL_NAME_CACHE = "process-credential-name-cache";
    public static final String SETTING_CACHE = "setting-cache";
    public static final String GLOBAL_SETTING_CACHE = "global-setting-cache";

    private CacheConst() {}

}
