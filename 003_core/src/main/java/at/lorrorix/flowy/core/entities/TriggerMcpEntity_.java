/*
 * Holds the JPA static metamodel of TriggerMcpEntity: attribute name strings for string-based
 * queries and typed attribute handles that the persistence provider fills in at startup, so the
 * handles stay null until then.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;

@StaticMetamodel(TriggerMcpEntity.class)
public abstract class TriggerMcpEntity_ extends TriggerBase_ {

    public static final String RESOURCE_ROLES = "resourceRoles";
    public static final String TOOLS = "tools";
    public static final String URL = "url";

    public static volatile SetAttribute<TriggerMcpEntity, ResourceRoleEntity> resourceRoles;
    public static volatile EntityType<TriggerMcpEntity> class_;
    /**
     * tools is a single attribute, not a collection, because the whole list lives in one JSON
     * column.
     */
    public static volatile SingularAttribute<TriggerMcpEntity, List<TriggerMcpTool>> tools;
    public static volatile SingularAttribute<TriggerMcpEntity, String> url;

}
