/*
 * Pairs a message key with an arbitrary message payload object.
 */
package at.lorrorix.flowy.processing.models;

public record MessagingRecord(String key, Object message) {

}
