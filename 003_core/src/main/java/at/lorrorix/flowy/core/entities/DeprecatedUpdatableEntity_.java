/*
 * Static JPA metamodel for the updatable superclass. It inherits createdOn from the parent
 * metamodel and adds modifiedOn, which the provider fills at startup, while MODIFIED_ON gives its
 * name for string-based queries.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DeprecatedUpdatableEntity.class)
public abstract class DeprecatedUpdatableEntity_ extends DeprecatedCreatableEntity_ {

  public static final String MODIFIED_ON = "modifiedOn";

  public static volatile SingularAttribute<DeprecatedUpdatableEntity, Date> modifiedOn;

  public static volatile MappedSuperclassType<DeprecatedUpdatableEntity> class_;
}
