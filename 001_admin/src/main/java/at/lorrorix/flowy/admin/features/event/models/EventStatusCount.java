/*
 * Pairs an event status with the number of events in it.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

public record EventStatusCount(long count, EventStatus status) {}
