/*
 * Exportable snapshot of a process. The constructor copies a process entity's settings, steps and
 * flags and reduces the linked validation rules and entity to their names. The no-argument
 * constructor and setters let an instance be filled field by field instead. The Jakarta
 * constraints only take effect where the object is actually validated.
 */
package at.lorrorix.flowy.admin.features.process.models;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.ResourceExport;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class ProcessExport extends ResourceExport {

    @NotNull
    private ActiveStatus status;

    @Positive
    private int overallSimultaneousExecutions;

    @Positive
    private int simultaneousExecutionsPerInstance;

    private int maxProcessingDurationInMSec;
    private long logsTtlInMSec;
    private long errorsTtlInMSec;
    private ProcessSteps steps;
    private Boolean isGdprRelevant;

    @NotNull
    private Boolean isStepLogsEnabled;

    @NotNull
    private Boolean isCacheStepLogsEnabled;

    @NotNull
    private Boolean isDebugLogEnabled;

    private String comment;
    private String inputValidationRuleName;
    private String outputValidationRuleName;
    private String entityName;
    private Boolean isSystem;

    public ProcessExport(
        final ProcessEntity processEntity,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(processEntity.getName(), resourceRoleEntities);
        this.status = processEntity.getStatus();
        this.overallSimultaneousExecutions = processEntity.getOverallSimultaneousExecutions();
        this.simultaneousExecutionsPerInstance = processEntity.getSimultaneousExecutionsPerInstance();
        this.maxProcessingDurationInMSec = processEntity.getMaxProcessingDurationInMSec();
        this.logsTtlInMSec = processEntity.getLogsTtlInMSec();
        this.errorsTtlInMSec = processEntity.getErrorsTtlInMSec();
        this.steps = processEntity.getSteps();
        this.isGdprRelevant = processEntity.getIsGdprRelevant();
        this.isStepLogsEnabled = processEntity.isStepLogsEnabled();
        this.isCacheStepLogsEnabled = processEntity.isCacheStepLogsEnabled();
        this.comment = processEntity.getComment();
        // The rule names and entityName stay null when nothing is linked, so a null here means no
        // reference rather than an unnamed one.
        if (processEntity.getInputValidationRule() != null) {
            this.inputValidationRuleName = processEntity.getInputValidationRule().getName();
        }
        if (processEntity.getOutputValidationRule() != null) {
            this.outputValidationRuleName = processEntity.getOutputValidationRule().getName();
        }
        this.entityName = processEntity.getEntity() == null ? null : processEntity.getEntity().getName();
        this.isSystem = processEntity.isSystem();
        this.isDebugLogEnabled = processEntity.isDebugLogEnabled();
    }

}
