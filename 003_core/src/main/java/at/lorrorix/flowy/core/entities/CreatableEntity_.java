/*
 * Metamodel for CreatableEntity. It extends BaseEntity_, so subclass metamodels inherit both ID
 * and CREATED_ON, and its class_ field hides the one in BaseEntity_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(CreatableEntity.class)
public abstract class CreatableEntity_ extends BaseEntity_  {

    public static final String CREATED_ON = "createdOn";

    public static volatile MappedSuperclassType<CreatableEntity> class_;

    public static volatile SingularAttribute<CreatableEntity, OffsetDateTime> createdOn;

}
