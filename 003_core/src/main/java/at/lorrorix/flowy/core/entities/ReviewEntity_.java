/*
 * Static JPA metamodel for ReviewEntity, filled by the persistence provider at startup, with name
 * constants for string-based criteria paths and typed handles for checked ones.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReviewEntity.class)
public abstract class ReviewEntity_ extends UpdatableEntity_ {

	public static final String MODULE_HUB = "moduleHub";
	public static final String CREATED_BY = "createdBy";
	public static final String RATING = "rating";
	public static final String BODY = "body";
	public static final String TITLE = "title";

	public static volatile SingularAttribute<ReviewEntity, ModuleHubEntity> moduleHub;
	public static volatile SingularAttribute<ReviewEntity, UserEntity> createdBy;
	/**
	 * Typed as Integer even though the entity field is a primitive int, because metamodel type
	 * arguments must be reference types; criteria comparisons on rating therefore take Integer
	 * values.
	 */
	public static volatile SingularAttribute<ReviewEntity, Integer> rating;
	public static volatile SingularAttribute<ReviewEntity, String> body;
	public static volatile SingularAttribute<ReviewEntity, String> title;
	public static volatile EntityType<ReviewEntity> class_;
}
