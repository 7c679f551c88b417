/*
 * Static metamodel for TriggerEntity; its attributes all come from TriggerBase_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerEntity.class)
public abstract class TriggerEntity_ extends TriggerBase_ {

	public static volatile EntityType<TriggerEntity> class_;

}
