/*
 * JPA entity for the module_hub table that holds a ResourcesExport and module descriptions as
 * JSON, the creating user, a module version string and a numeric hub version.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.exports.ResourcesExport;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "module_hub")
@Getter
@Setter
public class ModuleHubEntity extends ResourceEntity {

    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private ResourcesExport resources;

    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private List<ModuleDescription> descriptions;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private UserEntity createdBy;

    private String moduleVersion;

    /**
     * As a primitive int, this field starts at 0 on a new entity and cannot hold a null column
     * value.
     */
    private int hubVersion;

}
