/*
 * Carries an event's id, its status and its output map.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.util.Map;

public record EventRestResponse(long id, EventStatus status, Map<String, Object> output) {

}
