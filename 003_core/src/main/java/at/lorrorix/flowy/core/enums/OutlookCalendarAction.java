/*
 * Calendar operations: create, list, update, delete, plus an authentication step.
 */
package at.lorrorix.flowy.core.enums;

public enum OutlookCalendarAction {

    CREATE,
    LIST,
    UPDATE,
    DELETE,
    AUTH
}
