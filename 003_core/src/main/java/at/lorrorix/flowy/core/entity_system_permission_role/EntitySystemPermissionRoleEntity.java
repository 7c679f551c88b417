/*
 * Persists one grant as a row in entity_system_permission_role: a role receives one permission
 * type on the entity identified by entityId.
 */
package at.lorrorix.flowy.core.entity_system_permission_role;

import at.lorrorix.flowy.core.entities.CreatableEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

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

@Getter
@Setter
@Entity
@Table(name = "entity_system_permission_role")
public class EntitySystemPermissionRoleEntity extends CreatableEntity {

    /**
     * Loaded lazily, so the role is fetched on first access and needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private RoleEntity role;
    /**
     * A plain id column rather than an association, so nothing enforces that the entity exists.
     */
    @Column(name = "entity_id")
    private long entityId;
    /**
     * Stored as the constant's name, so renaming an enum constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private EntityPermissionType permissionType;

}
