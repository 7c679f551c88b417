/*
 * JPA entity in the resource_role table that grants a role a permission on one resource. The
 * resource is identified by a plain id plus a type instead of a foreign key, so one table serves
 * several resource kinds.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "resource_role")
@SuppressWarnings("JpaDataSourceORMInspection")
public class ResourceRoleEntity extends UpdatableEntity {

    /**
     * Fetched lazily, so the RoleEntity is loaded only when first accessed.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private RoleEntity role;

    @Getter
    @Setter
    @Column(name = "resource_id")
    private Long resourceId;

    /**
     * Stored as the enum constant name, which the SQLRestriction filters in SettingEntity and
     * StaticResourceEntity compare against, so renaming a ResourceType constant orphans existing
     * rows.
     */
    @Getter
    @Setter
    @Column(name = "resource_type")
    @Enumerated(EnumType.STRING)
    private ResourceType resourceType;

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private PermissionType permissionType;
}
