/*
 * JPA static metamodel for ResourceIdName, for use in type-checked Criteria queries. The string
 * constants give attribute and mapping names. The JPA provider fills the volatile attribute fields
 * when the persistence unit starts.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResourceIdName.class)
@SuppressWarnings({"squid:S3008", "squid:S3740"})
public abstract class ResourceIdName_ {

	public static final String RESOURCE_ID = "resourceId";
	public static final String RESOURCE_NAME = "resourceName";
	// Must equal the name given in the @SqlResultSetMapping on ResourceIdName, or lookups of the
	// mapping by this constant fail.
	public static final String MAPPING_RESOURCE_ID_NAME_MAPPING = "ResourceIdNameMapping";
	public static final String RESOURCE_TYPE = "resourceType";

	// Null until the provider has initialised the metamodel, so read these only after startup.
	public static volatile SingularAttribute<ResourceIdName, Long> resourceId;
	public static volatile SingularAttribute<ResourceIdName, String> resourceName;
	public static volatile EmbeddableType<ResourceIdName> class_;
	public static volatile SingularAttribute<ResourceIdName, ResourceType> resourceType;
}
