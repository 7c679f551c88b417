/*
 * JPA entity in the setting table that stores a typed, JSON-valued setting with an active status
 * and a name. It also carries a read-only view of the resource_role rows granted on it.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.SettingType;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.SQLRestriction;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "setting")
public class SettingEntity extends ResourceStatusEntity {

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private SettingType type;

    @Getter
    @Setter
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> values;

    @Getter
    @Setter
    private Boolean isSystem = false;

    /**
     * Read-only link to the ResourceRoleEntity rows whose resource_id equals this setting's id.
     * insertable and updatable are false so the setting never writes that column. The
     * SQLRestriction keeps only rows whose resource_type is SETTING, since ids of other resource
     * kinds can coincide. The Lombok accessors are private, so other classes cannot read the set
     * directly.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'SETTING'")
    @Getter(lombok.AccessLevel.PRIVATE)
    @Setter(lombok.AccessLevel.PRIVATE)
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();
}
