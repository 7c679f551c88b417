/*
 * Join entity stored in table user_role, with foreign keys role_id and user_id, one row per
 * assignment.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Assigns a role to a user; owning side of RoleEntity.userRoles.
 */
@Entity
@Table(name = "user_role")
@Getter
@Setter
public class UserRoleEntity extends UpdatableEntity {

    /**
     * Both sides are lazy, so reading role or user outside a transaction can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private RoleEntity role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private UserEntity user;
}
