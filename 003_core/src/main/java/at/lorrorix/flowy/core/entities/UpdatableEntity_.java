/*
 * Holds the JPA static metamodel of UpdatableEntity so subclass metamodels inherit the modifiedOn
 * handle; class_ is a mapped superclass type, not an entity type, since UpdatableEntity has no
 * table of its own.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(UpdatableEntity.class)
public abstract class UpdatableEntity_ extends CreatableEntity_ {

    public static final String MODIFIED_ON = "modifiedOn";

    public static volatile SingularAttribute<UpdatableEntity, OffsetDateTime> modifiedOn;
    public static volatile MappedSuperclassType<UpdatableEntity> class_;

}
