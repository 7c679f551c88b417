/*
 * Static JPA metamodel for TagAssignmentEntity, which links a TagEntity to an object given by
 * objectId and resourceType. Both are plain values rather than associations, so queries filter on
 * the pair to find one object's tags.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TagAssignmentEntity.class)
public abstract class TagAssignmentEntity_ extends UpdatableEntity_ {

	public static final String TAG = "tag";
	public static final String OBJECT_ID = "objectId";
	public static final String RESOURCE_TYPE = "resourceType";

	public static volatile SingularAttribute<TagAssignmentEntity, TagEntity> tag;
	public static volatile EntityType<TagAssignmentEntity> class_;
	public static volatile SingularAttribute<TagAssignmentEntity, Long> objectId;
	public static volatile SingularAttribute<TagAssignmentEntity, ResourceType> resourceType;
}
