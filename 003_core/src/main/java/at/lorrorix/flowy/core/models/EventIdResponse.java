/*
 * Mutable single-field holder for an event id, which can be built empty or with the id.
 */
package at.lorrorix.flowy.core.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EventIdResponse {

    private long eventId;
}
