/*
 * Pairs an event id with the id of its process.
 */
package at.lorrorix.flowy.core.models;

public record EventIdProcessId(long eventId, long processId) {

}
