/*
 * Carries an event's id, its status, its output map and any exception message.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.enums.EventStatus;

import java.util.Map;

public record EventMcpResponse(long id, EventStatus status, Map<String, Object> output, String exceptionMessage) {

}
