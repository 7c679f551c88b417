/*
 * The contract for internal jobs: a type tag that identifies the job, and an execute step that may
 * throw SocketException.
 */
package at.lorrorix.flowy.core.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;

import java.net.SocketException;

public interface InternalJob {

    InternalJobType getType();

    void execute() throws SocketException;
}
