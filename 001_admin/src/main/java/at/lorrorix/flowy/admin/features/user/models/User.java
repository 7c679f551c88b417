/*
 * Read model of a user built from a UserEntity. init copies the entity's scalar fields, and the
 * two-argument constructor also turns each RoleEntity into a Role. The class exposes only getters,
 * so its fields are fixed once the object is built.
 */
package at.lorrorix.flowy.admin.features.user.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.Role;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class User {
    private long id;
    private String name;
    private String email;
    private ActiveStatus status;
    private OffsetDateTime createdOn;
    private OffsetDateTime modifiedOn;

    /**
     * Stays null when the one-argument constructor is used; only the two-argument constructor
     * fills it.
     */
    @OrderExclude
    private List<Role> roles;

    @OrderExclude
    private boolean isTwoFactorAuthEnabled;

    public User(final UserEntity userEntity) {
        init(userEntity);
    }

    public User(final UserEntity userEntity, final List<RoleEntity> roles) {
        init(userEntity);
        // A null roles list throws NullPointerException here, while an empty list gives an empty
        // role list.
        this.roles = roles.stream().map(Role::new).collect(Collectors.toList());
    }

    private void init(final UserEntity userEntity) {
        this.id = userEntity.getId();
        this.name = userEntity.getName();
        this.email = userEntity.getEmail();
        this.status = userEntity.getStatus();
        this.createdOn = userEntity.getCreatedOn();
        this.modifiedOn = userEntity.getModifiedOn();
        this.isTwoFactorAuthEnabled = userEntity.isTwoFactorAuthEnabled();
    }
}
