/*
 * JPA static metamodel for the grant entity, giving type-checked attribute references and matching
 * string names for criteria queries. The persistence provider fills the volatile attribute fields
 * at startup, so they are null before initialization; the string constants work at any time.
 */
package at.lorrorix.flowy.core.entity_system_permission_role;

import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(EntitySystemPermissionRoleEntity.class)
public abstract class EntitySystemPermissionRoleEntity_ extends CreatableEntity_ {

    /**
     * Each string must equal the entity's field name, or criteria lookups by name fail at runtime.
     */
    public static final String PERMISSION_TYPE = "permissionType";
    public static final String ROLE = "role";
    public static final String ENTITY_ID = "entityId";

    public static volatile SingularAttribute<EntitySystemPermissionRoleEntity, EntityPermissionType> permissionType;
    public static volatile SingularAttribute<EntitySystemPermissionRoleEntity, RoleEntity> role;
    /**
     * Declared with Long because metamodel attributes use the wrapper type for the entity's
     * primitive long.
     */
    public static volatile SingularAttribute<EntitySystemPermissionRoleEntity, Long> entityId;

    public static volatile EntityType<EntitySystemPermissionRoleEntity> class_;

}
