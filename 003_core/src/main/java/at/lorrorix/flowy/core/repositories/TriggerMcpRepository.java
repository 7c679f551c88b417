/*
 * Handles MCP triggers through the base resource methods plus the custom ones, with getType
 * reporting TRIGGER_MCP.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.repositories.custom.CustomTriggerMcpRepository;

public interface TriggerMcpRepository
    extends ResourceRepository<TriggerMcpEntity>, CustomTriggerMcpRepository {

  @Override
  default ResourceType getType() {
    return ResourceType.TRIGGER_MCP;
  }
}
