/*
 * Identifies a process by id and name, with its event count.
 */
package at.lorrorix.flowy.admin.features.event.models;

public record ProcessIdName(
    long processId,
    String processName,
    long eventsCount
) {}
