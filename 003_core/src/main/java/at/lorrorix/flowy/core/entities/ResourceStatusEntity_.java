/*
 * Static JPA metamodel for ResourceStatusEntity. SettingEntity_ and StaticResourceEntity_ extend
 * it, so this status handle and name from ResourceEntity_ are reachable through them.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResourceStatusEntity.class)
public abstract class ResourceStatusEntity_ extends ResourceEntity_ {

	public static final String STATUS = "status";

	public static volatile MappedSuperclassType<ResourceStatusEntity> class_;
	public static volatile SingularAttribute<ResourceStatusEntity, ActiveStatus> status;
}
