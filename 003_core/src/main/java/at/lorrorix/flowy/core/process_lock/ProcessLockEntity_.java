/*
 * JPA static metamodel for ProcessLockEntity, giving type-safe attribute handles for Criteria
 * queries; the JPA provider fills the volatile static fields at startup, so they are null before
 * then.
 */
package at.lorrorix.flowy.core.process_lock;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.ProcessEntity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ProcessLockEntity.class)
public abstract class ProcessLockEntity_ extends BaseEntity_ {

    /**
     * Attribute name as a plain string, for places that take a name instead of a metamodel object.
     */
    public static final String PROCESS = "process";

    public static volatile SingularAttribute<ProcessLockEntity, ProcessEntity> process;

    public static volatile EntityType<ProcessLockEntity> class_;
}
