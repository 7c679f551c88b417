/*
 * JPA static metamodel for InstanceEntity. It gives type-checked attribute handles and attribute
 * name strings for criteria queries and specifications. It extends the metamodel of
 * CreatableEntity, so inherited attributes can be reached through it too.
 */
package at.lorrorix.flowy.core.instance.entities;

import at.lorrorix.flowy.core.entities.CreatableEntity_;
import at.lorrorix.flowy.core.instance.enums.InstanceType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * The JPA provider fills the static volatile attribute fields when the persistence unit starts.
 * Before that they are null, so read them only once the entity manager factory is up.
 */
@StaticMetamodel(InstanceEntity.class)
public abstract class InstanceEntity_ extends CreatableEntity_ {

	/**
	 * Each constant is the exact Java field name in InstanceEntity. Renaming a field there
	 * requires changing the matching constant and attribute field here, or string-based queries
	 * fail at runtime.
	 */
	public static final String TOTAL_MEMORY = "totalMemory";
	public static final String THREADS_STATS = "threadsStats";
	public static final String HAZELCAST_MEMBER = "hazelcastMember";
	public static final String HEARTBEAT = "heartbeat";
	public static final String TIMEZONE = "timezone";
	public static final String NAME = "name";
	public static final String LAST_START_TIME = "lastStartTime";
	public static final String IP_ADDRESS = "ipAddress";
	/**
	 * The constants are compile-time strings, so they can be used in annotations, where the
	 * attribute fields cannot.
	 */
	public static final String TYPE = "type";

	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#totalMemory
	 **/
	public static volatile SingularAttribute<InstanceEntity, Long> totalMemory;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#threadsStats
	 **/
	public static volatile SingularAttribute<InstanceEntity, Map<String, Object>> threadsStats;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#hazelcastMember
	 **/
	public static volatile SingularAttribute<InstanceEntity, String> hazelcastMember;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#heartbeat
	 **/
	public static volatile SingularAttribute<InstanceEntity, OffsetDateTime> heartbeat;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#timezone
	 **/
	public static volatile SingularAttribute<InstanceEntity, String> timezone;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#name
	 **/
	public static volatile SingularAttribute<InstanceEntity, String> name;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#lastStartTime
	 **/
	public static volatile SingularAttribute<InstanceEntity, OffsetDateTime> lastStartTime;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity
	 **/
	public static volatile EntityType<InstanceEntity> class_;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#ipAddress
	 **/
	public static volatile SingularAttribute<InstanceEntity, String> ipAddress;
	
	/**
	 * @see at.lorrorix.flowy.core.instance.entities.InstanceEntity#type
	 **/
	public static volatile SingularAttribute<InstanceEntity, InstanceType> type;

}
