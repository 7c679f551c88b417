/*
 * Static metamodel for EditSessionEntity, extending BaseEntity_ so id stays reachable. The string
 * constants give attribute names for string-based queries, and the volatile fields are filled by
 * the JPA provider for typed criteria on modifiedOn, resourceId, user and resourceType. Both must
 * track the entity's field names.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.EditSessionType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(EditSessionEntity.class)
public abstract class EditSessionEntity_  extends BaseEntity_ {

    public static final String MODIFIED_ON = "modifiedOn";

    public static final String RESOURCE_ID = "resourceId";

    public static final String USER = "user";

    public static final String RESOURCE_TYPE = "resourceType";

    public static volatile SingularAttribute<EditSessionEntity, OffsetDateTime> modifiedOn;

    public static volatile SingularAttribute<EditSessionEntity, Long> resourceId;

    public static volatile EntityType<EditSessionEntity> class_;

    public static volatile SingularAttribute<EditSessionEntity, UserEntity> user;

    public static volatile SingularAttribute<EditSessionEntity, EditSessionType> resourceType;

}
