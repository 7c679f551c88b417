/*
 * Snapshot of a stored REST trigger, used when comparing generated and existing resources. The
 * constructor copies each setting of a TriggerRestEntity and hands id, name and system flag to
 * BaseResource. It keeps only the id of the linked process, not the process itself.
 */
package at.lorrorix.flowy.admin.features.entity.resources.models;

import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality also includes BaseResource's fields, so a diff sees a change in the base values or in
 * any trigger setting below. The process is compared by its id.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
public class TriggerRestResource extends BaseResource {

    private final ActiveStatus status;
    private final String url;
    private final RequestMethodType method;
    private final Integer maxRequestSize;
    private final Boolean basicAccessAuthentication;
    private final Boolean isGdprRelevant;
    private final boolean isLogFaultyRequest;
    private final short priority;
    private final String comment;
    /**
     * Null when the trigger has no process. Because a Long is compared, two snapshots are equal
     * when they point to the same process id.
     */
    private final Long processId;

    public TriggerRestResource(final TriggerRestEntity entity) {
        super(entity.getId(), entity.getName(), entity.isSystem());
        this.status = entity.getStatus();
        this.url = entity.getUrl();
        this.method = entity.getMethod();
        this.maxRequestSize = entity.getMaxRequestSize();
        this.basicAccessAuthentication = entity.getBasicAccessAuthentication();
        this.isGdprRelevant = entity.getIsGdprRelevant();
        this.isLogFaultyRequest = entity.isLogFaultyRequest();
        this.priority = entity.getPriority();
        this.comment = entity.getComment();
        // A trigger without a process yields null here instead of failing on getId.
        this.processId = entity.getProcess() == null ? null : entity.getProcess().getId();
    }
}
