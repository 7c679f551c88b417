/*
 * Projection that reads an event id paired with the id of its process.
 */
package at.lorrorix.flowy.core.projections;

public interface EventIdProcessIdProj {
    Long getEventId();
    Long getProcessId();
}
