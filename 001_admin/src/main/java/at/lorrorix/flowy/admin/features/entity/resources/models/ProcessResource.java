/*
 * Captures a ProcessEntity's settings as a BaseResource, reading every field from the entity in a
 * single constructor. Lombok supplies getters and an equals/hashCode that also calls
 * BaseResource's, so two snapshots are equal only when the base data and every setting here,
 * including the step list, match.
 */
package at.lorrorix.flowy.admin.features.entity.resources.models;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * With callSuper set, id, name and system flag from BaseResource take part in equality as well as
 * the fields below.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
public class ProcessResource extends BaseResource {

    private final ActiveStatus status;
    private final int overallSimultaneousExecutions;
    private final int maxProcessingDurationInMSec;
    /**
     * Element-wise list equality means a change to any step makes two snapshots differ.
     */
    private final List<Step<StepProperties>> steps;
    private final long logsTtlInMSec;
    private final boolean isGdprRelevant;
    private final boolean isStepLogsEnabled;
    private final boolean isCacheStepLogsEnabled;
    private final String comment;
    private final int simultaneousExecutionsPerInstance;
    private final long errorsTtlInMSec;

    public ProcessResource(final ProcessEntity processEntity) {
        // Id, name and system flag go to BaseResource so the shared part of equality comes from
        // there.
        super(processEntity.getId(), processEntity.getName(), processEntity.isSystem());
        this.status = processEntity.getStatus();
        this.overallSimultaneousExecutions = processEntity.getOverallSimultaneousExecutions();
        this.maxProcessingDurationInMSec = processEntity.getMaxProcessingDurationInMSec();
        // The steps sit inside a container object on the entity, so the inner list is read out;
        // the constructor stores that list as returned, without copying it.
        this.steps = processEntity.getSteps().getSteps();
        this.logsTtlInMSec = processEntity.getLogsTtlInMSec();
        this.isGdprRelevant = processEntity.getIsGdprRelevant();
        this.isStepLogsEnabled = processEntity.isStepLogsEnabled();
        this.isCacheStepLogsEnabled = processEntity.isCacheStepLogsEnabled();
        this.comment = processEntity.getComment();
        this.simultaneousExecutionsPerInstance = processEntity.getSimultaneousExecutionsPerInstance();
        this.errorsTtlInMSec = processEntity.getErrorsTtlInMSec();
    }
}
