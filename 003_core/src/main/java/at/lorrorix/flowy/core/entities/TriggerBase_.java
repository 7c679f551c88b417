/*
 * Static JPA metamodel for the TriggerBase mapped superclass. Subclass metamodels extend it and
 * inherit these attributes. The constants must match field names.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerBase.class)
public abstract class TriggerBase_ extends ResourceStatusEntity_ {

	public static final String INSTANCES = "instances";
	public static final String IS_GDPR_RELEVANT = "isGdprRelevant";
	public static final String COMMENT = "comment";
	public static final String PRIORITY = "priority";

	public static volatile SetAttribute<TriggerBase, TriggerInstanceEntity> instances;
	public static volatile SingularAttribute<TriggerBase, Boolean> isGdprRelevant;
	public static volatile SingularAttribute<TriggerBase, String> comment;
	/**
	 * Boxed Short, because metamodel attributes need an object type for the primitive field.
	 */
	public static volatile SingularAttribute<TriggerBase, Short> priority;

	/**
	 * Mapped superclass descriptor rather than an entity type, since TriggerBase has no table.
	 */
	public static volatile MappedSuperclassType<TriggerBase> class_;

}
