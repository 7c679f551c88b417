/*
 * Static JPA metamodel for StorageEntity, filled by the persistence provider at startup, for typed
 * criteria queries on key, value, expiry and process.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.models.StorageValueWrapper;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(StorageEntity.class)
public abstract class StorageEntity_ extends UpdatableEntity_ {

	public static final String EXPIRE_ON = "expireOn";
	public static final String PROCESS = "process";
	public static final String VALUE_WRAPPER = "valueWrapper";
	public static final String KEY = "key";

	/**
	 * Typed OffsetDateTime, so a comparison such as lessThan on expireOn takes an OffsetDateTime
	 * argument.
	 */
	public static volatile SingularAttribute<StorageEntity, OffsetDateTime> expireOn;
	public static volatile SingularAttribute<StorageEntity, ProcessEntity> process;
	public static volatile SingularAttribute<StorageEntity, StorageValueWrapper> valueWrapper;
	public static volatile EntityType<StorageEntity> class_;
	public static volatile SingularAttribute<StorageEntity, String> key;
}
