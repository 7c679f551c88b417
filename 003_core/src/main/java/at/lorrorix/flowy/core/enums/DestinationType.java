/*
 * Two kinds of messaging destination: a topic or a queue.
 */
package at.lorrorix.flowy.core.enums;

public enum DestinationType {

    TOPIC,
    QUEUE
}
