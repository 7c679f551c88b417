/*
 * Kinds of configurable resource, with a check for which kinds a process step may reference.
 */
package at.lorrorix.flowy.core.enums;

import java.util.List;

public enum ResourceType {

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
    PROCESS;

    /**
     * Membership test against a fixed six-item list built on each call; for example SETTING
     * returns true and ENTITY false.
     */
    public boolean canBeUsedInsideStep() {
        return List.of(
            PROCESS,
            PROCESS_CREDENTIAL,
            TEXT_TEMPLATE,
            SETTING,
            PLUGIN,
            LIBRARY
        ).contains(this);
    }
}
