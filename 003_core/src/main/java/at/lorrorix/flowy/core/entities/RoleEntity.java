/*
 * JPA entity in the role table with a name, two flags and the UserRoleEntity links that point back
 * at it.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "role")
public class RoleEntity extends UpdatableEntity {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private Boolean isSystem = false;

    @Getter
    @Setter
    private Boolean isAssignableToUser = true;

    /**
     * This is the inverse side, mapped by UserRoleEntity.role, so adding to this set alone writes
     * nothing; the role must be set on each UserRoleEntity.
     */
    @Getter
    @Setter
    @OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
    private Set<UserRoleEntity> userRoles;
}
