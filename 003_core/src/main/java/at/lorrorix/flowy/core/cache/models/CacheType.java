/*
 * Twelve kinds of cached data, from processes and credentials through five trigger kinds to
 * validation rules.
 */
package at.lorrorix.flowy.core.cache.models;

public enum CacheType {

    PROCESS,
    PROCESS_CREDENTIAL,

    TRIGGER_CRON,
    TRIGGER_REST,
    TRIGGER_MESSAGING,
    TRIGGER_EVENT_HANDLER,
    TRIGGER_MCP,

    TEXT_TEMPLATE,
    GLOBAL_TRANSLATION,
    GLOBAL_SETTING,

    SETTING,

    VALIDATION_RULE
    ;
}
