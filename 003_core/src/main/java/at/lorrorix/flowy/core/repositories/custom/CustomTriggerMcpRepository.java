/*
 * Declares native queries over MCP triggers whose tools refer to processes by id: find, filter
 * active and clear references.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.models.ResourceIdName;

import java.util.List;
import java.util.Set;

public interface CustomTriggerMcpRepository {

    List<ResourceIdName> findIdsByProcessId(long processId);

    List<TriggerMcpEntity> findActiveByInstanceIdAndNotInId(String instanceId, Set<?> ids);

    void unsetProcess(long processId);

}
