/*
 * Holds one date label with its average, maximum and minimum duration; Lombok supplies getters and
 * equality.
 */
package at.lorrorix.flowy.admin.features.event.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class EventDuration {

	private final String date;
	private final double average;
	private final double maxTime;
	private final double minTime;
}
