/*
 * Total event count for one status, with status given first.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

public record EventTotalState(
    EventStatus status,
    long count
) {}
