/*
 * Cached snapshot of a process: its status, execution limits, validation rule names, logging flags
 * and steps. It is built either from a ProcessEntity or from separate values. Both constructors
 * fill the same fields and differ only in how the modification time is set. All fields except the
 * two validation rule names are final, so those two are the only values that can change after
 * construction.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;

import java.time.OffsetDateTime;
import java.time.ZoneId;

import lombok.Getter;
import lombok.Setter;

import org.springframework.lang.NonNull;

@Getter
public class ProcessCache extends AbstractCache {

    private final ActiveStatus status;
    private final int maxProcessingDurationInMSec;
    private final int overallSimultaneousExecutions;
    private final int simultaneousExecutionsPerInstance;

    /**
     * Lombok setters make this field and the output rule name mutable, unlike the rest of the
     * snapshot, so either name can be replaced on an existing cache entry.
     */
    @Setter
    private String inputValidationRuleName;

    @Setter
    private String outputValidationRuleName;

    private final boolean isCacheStepLogsEnabled;
    private final boolean isStepLogsEnabled;
    private final boolean isDebugLogEnabled;
    private final ProcessSteps steps;

    public ProcessCache(
            @NonNull final ProcessEntity entity
    ) {
        // The entity's timestamp is turned into an instant and expressed at the offset the JVM's
        // default zone uses at that instant. On a JVM in a UTC zone, 12:00 at +02:00 becomes
        // 10:00Z, and the moment itself does not change.
        super(
                entity.getId(),
                entity.getName(),
                entity.getModifiedOn().toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime()
        );
        this.status = entity.getStatus();
        this.maxProcessingDurationInMSec = entity.getMaxProcessingDurationInMSec();
        this.overallSimultaneousExecutions = entity.getOverallSimultaneousExecutions();
        this.simultaneousExecutionsPerInstance = entity.getSimultaneousExecutionsPerInstance();
        this.inputValidationRuleName = entity.getInputValidationRuleName();
        this.outputValidationRuleName = entity.getOutputValidationRuleName();
        this.isCacheStepLogsEnabled = entity.isCacheStepLogsEnabled();
        this.isStepLogsEnabled = entity.isStepLogsEnabled();
        this.isDebugLogEnabled = entity.isDebugLogEnabled();
        this.steps = entity.getSteps();
    }

    /**
     * Takes modifiedOn as given, with no zone conversion. modifiedOn and both validation rule
     * names may be null.
     */
    public ProcessCache(
            final long id,
            final OffsetDateTime modifiedOn,
            @NonNull final String name,
            @NonNull final ActiveStatus status,
            final int maxProcessingDurationInMSec,
            final int overallSimultaneousExecutions,
            final int simultaneousExecutionsPerInstance,
            final String inputValidationRuleName,
            final String outputValidationRuleName,
            final boolean isCacheStepLogsEnabled,
            final boolean isStepLogsEnabled,
            final boolean isDebugLogEnabled,
            @NonNull final ProcessSteps steps
    ) {
        super(id, name, modifiedOn);
        this.status = status;
        this.maxProcessingDurationInMSec = maxProcessingDurationInMSec;
        this.overallSimultaneousExecutions = overallSimultaneousExecutions;
        this.simultaneousExecutionsPerInstance = simultaneousExecutionsPerInstance;
        this.inputValidationRuleName = inputValidationRuleName;
        this.outputValidationRuleName = outputValidationRuleName;
        this.isCacheStepLogsEnabled = isCacheStepLogsEnabled;
        this.isStepLogsEnabled = isStepLogsEnabled;
        this.isDebugLogEnabled = isDebugLogEnabled;
        this.steps = steps;
    }
}
