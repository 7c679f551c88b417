/*
 * Static JPA metamodel for ResourceEntity's name attribute; class_ is a MappedSuperclassType, so
 * subclasses inherit name but ResourceEntity is not a query root.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResourceEntity.class)
public abstract class ResourceEntity_ extends UpdatableEntity_ {

	public static final String NAME = "name";

	public static volatile SingularAttribute<ResourceEntity, String> name;
	public static volatile MappedSuperclassType<ResourceEntity> class_;
}
