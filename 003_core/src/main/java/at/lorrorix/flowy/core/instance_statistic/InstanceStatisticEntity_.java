/*
 * JPA static metamodel for the statistic entity. It gives typed attribute handles for Criteria
 * queries, plus plain string constants with the same attribute names.
 */
package at.lorrorix.flowy.core.instance_statistic;

import at.lorrorix.flowy.core.entities.CreatableEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstanceStatisticEntity.class)
public abstract class InstanceStatisticEntity_ extends CreatableEntity_ {

    /**
     * The persistence provider assigns these static fields when it initializes, and they are null
     * before that.
     */
    public static volatile SingularAttribute<InstanceStatisticEntity, Short> cpuLoad;
    public static volatile SingularAttribute<InstanceStatisticEntity, String> instanceId;
    public static volatile SingularAttribute<InstanceStatisticEntity, Long> availableMemory;
    public static volatile EntityType<InstanceStatisticEntity> class_;

    /**
     * These strings must match the entity field names exactly, or any lookup by name fails to
     * resolve.
     */
    public static final String CPU_LOAD = "cpuLoad";
    public static final String INSTANCE_ID = "instanceId";
    public static final String AVAILABLE_MEMORY = "availableMemory";
}
