/*
 * Static JPA metamodel for FlowyRelationEntity, giving typed handles and name constants for the
 * field name, the relation type and the two FlowyEntity endpoints.
 */
package at.lorrorix.flowy.core.entity.entities;

import at.lorrorix.flowy.core.entities.UpdatableEntity_;
import at.lorrorix.flowy.core.entity.enums.RelationType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FlowyRelationEntity.class)
public abstract class FlowyRelationEntity_ extends UpdatableEntity_ {


    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity#field
     **/
    public static final String FIELD = "field";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity#type
     **/
    public static final String TYPE = "type";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity#entity
     **/
    public static final String ENTITY = "entity";

    /**
     * @see at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity#relation
     **/
    public static final String RELATION = "relation";

    public static volatile SingularAttribute<FlowyRelationEntity, String> field;
    /**
     * The type attribute maps an enum stored by name, so criteria compare it against RelationType
     * constants.
     */
    public static volatile SingularAttribute<FlowyRelationEntity, RelationType> type;
    public static volatile EntityType<FlowyRelationEntity> class_;
    /**
     * entity is the owning end and relation the referenced end, and both are FlowyEntity, so a
     * query touching both ends needs two separate joins.
     */
    public static volatile SingularAttribute<FlowyRelationEntity, FlowyEntity> entity;
    public static volatile SingularAttribute<FlowyRelationEntity, FlowyEntity> relation;

}
