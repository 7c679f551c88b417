/*
 * JPA entity for the plugin table that extends ResourceStatusEntity. It carries the plugin jar as
 * bytes with its class name, filename, size and action names, plus read-only role rows limited to
 * PLUGIN resources.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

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
@Table(name = "plugin")
@Getter
@Setter
public class PluginEntity extends ResourceStatusEntity {

    private byte[] jar;

    private String className;

    private String filename;

    private Integer size;

    /**
     * The action names are saved as one JSON array column rather than in a child table.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> actions;

    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction(value = "resource_type = 'PLUGIN'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
