/*
 * JPA entity for the module table that extends ResourceEntity. It stores the module's resource
 * names and descriptions as JSON, along with its version, load credential name, load direction and
 * remote id, plus a read-only set of role rows restricted to MODULE resources.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceName;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
@Table(name = "module")
@Getter
@Setter
public class ModuleEntity extends ResourceEntity {

    /**
     * Hibernate serialises the whole list into one JSON column, so changing the fields of
     * ResourceName changes how stored rows are read back.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private List<ResourceName> resources;

    /**
     * Stored the same way as resources, so the shape of ModuleDescription is tied to existing JSON
     * data.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private List<ModuleDescription> descriptions;

    private String version;

    private String loadCredentialName;

    /**
     * Persisted as the constant name, so constants must not be renamed.
     */
    @Enumerated(EnumType.STRING)
    private ModuleLoadDirection loadDirection;

    private Long remoteId;

    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction(value = "resource_type = 'MODULE'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
