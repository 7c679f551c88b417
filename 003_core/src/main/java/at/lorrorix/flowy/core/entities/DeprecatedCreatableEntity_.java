/*
 * Static JPA metamodel for the creatable superclass. The persistence provider fills the volatile
 * fields at startup, giving typed references to createdOn for criteria queries, and CREATED_ON
 * holds the attribute name.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DeprecatedCreatableEntity.class)
public abstract class DeprecatedCreatableEntity_ extends BaseEntity_ {

  public static final String CREATED_ON = "createdOn";

  public static volatile MappedSuperclassType<DeprecatedCreatableEntity> class_;

  public static volatile SingularAttribute<DeprecatedCreatableEntity, Date> createdOn;
}
