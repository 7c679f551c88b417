/*
 * Kinds of item an edit session covers: every ResourceType constant, in the same order, plus
 * STORAGE.
 */
package at.lorrorix.flowy.core.enums;

public enum EditSessionType {

    PROCESS_CREDENTIAL,
    TRIGGER_CRON,
    TRIGGER_REST,
    TRIGGER_MESSAGING,
    TRIGGER_EVENT_HANDLER,
    TRIGGER_MCP,
    STATIC_RESOURCE,
    TEXT_TEMPLATE,
    GLOBAL_TRANSLATION,
    SETTING,
    MODULE,
    VALIDATION_RULE,
    PLUGIN,
    LIBRARY,
    ENTITY,
    PROCESS,
    STORAGE
}
