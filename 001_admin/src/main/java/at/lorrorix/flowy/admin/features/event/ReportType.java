/*
 * Names the two values, HOUR and DAY, that a report type can take.
 */
package at.lorrorix.flowy.admin.features.event;

public enum ReportType {
    HOUR, DAY
}
