/*
 * Groups a list of duration rows under the single event status they describe.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.util.List;

public record EventDurationResponse(
		EventStatus status,
		List<EventDuration> durations) {
}
