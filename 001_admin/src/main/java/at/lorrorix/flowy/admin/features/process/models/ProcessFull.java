/*
 * Detailed admin view of a process that extends FlowyProcess with limits, TTLs, steps, logging
 * flags, validation rule names and the linked entity's id. Each constructor lets the parent fill
 * its fields first and then calls this class's own init.
 */
package at.lorrorix.flowy.admin.features.process.models;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;

import java.util.List;

import lombok.Getter;

@Getter
public final class ProcessFull extends FlowyProcess {

    /**
     * These fields use wrapper types, while ProcessExport holds the same limits and TTLs as
     * primitives.
     */
    private Integer overallSimultaneousExecutions;
    private Integer simultaneousExecutionsPerInstance;
    private Integer maxProcessingDurationInMSec;
    private Long logsTtlInMSec;
    private Long errorsTtlInMSec;
    private ProcessSteps steps;
    private Boolean isGdprRelevant;
    private Boolean isStepLogsEnabled;
    private Boolean isCacheStepLogsEnabled;
    private Boolean isDebugLogEnabled;
    private String inputValidationRuleName;
    private String outputValidationRuleName;
    private Long entityId;

    public ProcessFull(final ProcessEntity processEntity) {
        super(processEntity);
        init(processEntity);
    }

    public ProcessFull(
        final ProcessEntity processEntity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(processEntity, resourceRoleEntities);
        init(processEntity);
    }

    /**
     * Being private, this does not override FlowyProcess's private init of the same name, so both
     * run: the parent's from super and this one afterwards.
     */
    private void init(final ProcessEntity processEntity) {
        this.overallSimultaneousExecutions = processEntity.getOverallSimultaneousExecutions();
        this.simultaneousExecutionsPerInstance = processEntity.getSimultaneousExecutionsPerInstance();
        this.maxProcessingDurationInMSec = processEntity.getMaxProcessingDurationInMSec();
        this.logsTtlInMSec = processEntity.getLogsTtlInMSec();
        this.errorsTtlInMSec = processEntity.getErrorsTtlInMSec();
        this.steps = processEntity.getSteps();
        this.isGdprRelevant = processEntity.getIsGdprRelevant();
        this.isStepLogsEnabled = processEntity.isStepLogsEnabled();
        this.isCacheStepLogsEnabled = processEntity.isCacheStepLogsEnabled();
        this.isDebugLogEnabled = processEntity.isDebugLogEnabled();
        // The rule names stay null when no rule is linked; entityId follows the same rule.
        this.inputValidationRuleName = processEntity.getInputValidationRuleName();
        this.outputValidationRuleName = processEntity.getOutputValidationRuleName();
        // Only the entity's id is kept here, while the export model keeps its name instead.
        this.entityId = processEntity.getEntity() == null ? null : processEntity.getEntity().getId();
    }

}
