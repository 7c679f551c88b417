/*
 * Builds a view of a user from its persisted entity and role entities. Scalar fields are copied
 * from UserEntity, and each RoleEntity is converted into a Role.
 */
package at.lorrorix.flowy.processing.auth.models;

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
    private List<Role> roles;
    private boolean isTwoFactorAuthEnabled;

    public User(final UserEntity userEntity, final List<RoleEntity> roles) {
        init(userEntity);
        // Each RoleEntity maps one-to-one through the Role constructor, keeping list order. A null
        // roles list throws NullPointerException; an empty one gives an empty role list.
        this.roles = roles
                .stream()
                .map(Role::new)
                .collect(Collectors.toList());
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
