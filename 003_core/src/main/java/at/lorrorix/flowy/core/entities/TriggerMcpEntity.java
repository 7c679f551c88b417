/*
 * Maps the trigger_mcp table as a trigger with a URL, a list of TriggerMcpTool values kept as JSON
 * in one column, and the resource role rows tied to it.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.SQLRestriction;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "trigger_mcp")
public class TriggerMcpEntity extends TriggerBase {

    @Getter
    @Setter
    private String url;

    /**
     * Hibernate writes the whole list as one JSON value and reads it back the same way; new
     * objects start with an empty list rather than null.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    @Getter
    @Setter
    private List<TriggerMcpTool> tools = new ArrayList<>();

    /**
     * Read-only link to role rows whose resource_id equals this id and whose resource_type is
     * TRIGGER_MCP; it never writes resource_id.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'TRIGGER_MCP'")
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
