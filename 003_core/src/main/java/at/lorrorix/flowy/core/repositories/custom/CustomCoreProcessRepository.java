/*
 * Declares a lookup of processes that active triggers refer to, leaving out a given set of ids.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.entities.ProcessEntity;

import java.util.Set;

public interface CustomCoreProcessRepository {

	Set<ProcessEntity> findActiveFromMcpTriggersNotInProcesses(Set<?> ids);

}
