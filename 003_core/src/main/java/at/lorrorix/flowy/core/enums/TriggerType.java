/*
 * Five trigger kinds, named the same as their ResourceType counterparts.
 */
package at.lorrorix.flowy.core.enums;

public enum TriggerType {

    TRIGGER_REST,
    TRIGGER_CRON,
    TRIGGER_EVENT_HANDLER,
    TRIGGER_MESSAGING,
    TRIGGER_MCP
}
