/*
 * Event origins: five trigger kinds, three process-call modes, and reruns.
 */
package at.lorrorix.flowy.core.enums;

public enum EventType {

    REST,
    CRON,
    MESSAGING,
    EVENT_HANDLER,
    MCP,

    PROCESS_SYNC,
    PROCESS_ASYNC,
    PROCESS_INLINE,

    RERUN_EVENT
}
