/*
 * Event sources that a listener can filter on, plus an ALL option.
 */
package at.lorrorix.flowy.core.enums;

public enum ListenEventType {

    REST,
    CRON,
    RUN_PROCESS,
    MESSAGING,
    EVENT_HANDLER,
    MCP,
    ALL
}
