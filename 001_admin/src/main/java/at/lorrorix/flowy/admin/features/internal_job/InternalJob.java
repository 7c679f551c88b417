package at.lorrorix.flowy.admin.features.internal_job;

import at.lorrorix.flowy.core.entities.InternalJobEntity;
import at.lorrorix.flowy.core.enums.InternalJobStatus;
import at.lorrorix.flowy.core.enums.InternalJobType;

import java.time.OffsetDateTime;

import lombok.Getter;

/**
 * Read-only view of an internal job run. Field names match the entity's, so a list can be ordered
 * by any of them.
 */
@Getter
class InternalJob {

    private final Long id;
    private final InternalJobType type;
    private final InternalJobStatus status;
    private final String instanceId;
    private final OffsetDateTime heartbeat;
    private final OffsetDateTime started;
    private final OffsetDateTime finished;

    InternalJob(final InternalJobEntity entity) {
        id = entity.getId();
        type = entity.getType();
        status = entity.getStatus();
        instanceId = entity.getInstanceId();
        heartbeat = entity.getHeartbeat();
        started = entity.getStarted();
        finished = entity.getFinished();
    }
}
