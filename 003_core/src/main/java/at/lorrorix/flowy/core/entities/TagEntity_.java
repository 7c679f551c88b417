/*
 * Static JPA metamodel for TagEntity; filtering nameCi with a trimmed, lower-cased value finds a
 * tag regardless of case, matching how syncNameCi fills it.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TagEntity.class)
public abstract class TagEntity_ extends UpdatableEntity_ {

	public static final String NAME = "name";
	public static final String NAME_CI = "nameCi";

	public static volatile SingularAttribute<TagEntity, String> name;
	public static volatile EntityType<TagEntity> class_;
	public static volatile SingularAttribute<TagEntity, String> nameCi;
}
