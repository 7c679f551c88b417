/*
 * Static JPA metamodel for InternalJobEntity, filled in by the persistence provider at startup.
 * Criteria queries use it to filter and sort jobs by type, status, instance, heartbeat or
 * timestamps with typed paths. It extends BaseEntity_ for the inherited base attributes.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.InternalJobStatus;
import at.lorrorix.flowy.core.enums.InternalJobType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(InternalJobEntity.class)
public abstract class InternalJobEntity_ extends BaseEntity_ {

    /**
     * These strings repeat the attribute names for name-based APIs and must match the entity's
     * field names exactly.
     */
    public static final String INSTANCE_ID = "instanceId";
    public static final String HEARTBEAT = "heartbeat";
    public static final String STARTED = "started";
    public static final String FINISHED = "finished";
    public static final String TYPE = "type";
    public static final String STATUS = "status";

    public static volatile SingularAttribute<InternalJobEntity, String> instanceId;
    public static volatile SingularAttribute<InternalJobEntity, OffsetDateTime> heartbeat;
    public static volatile SingularAttribute<InternalJobEntity, OffsetDateTime> started;
    public static volatile SingularAttribute<InternalJobEntity, OffsetDateTime> finished;
    public static volatile SingularAttribute<InternalJobEntity, InternalJobType> type;
    public static volatile EntityType<InternalJobEntity> class_;
    public static volatile SingularAttribute<InternalJobEntity, InternalJobStatus> status;
}
