/*
 * Projection that adds a process id and that process's name to an id.
 */
package at.lorrorix.flowy.core.projections;

public interface IdProcessIdProcessNameProj extends IdProj {
    Long getProcessId();

    String getProcessName();
}
