/*
 * Shared base for trigger exports. Subclasses pass their trigger entity, and this constructor
 * forwards name and roles to ResourceExport and copies the status, GDPR flag, comment, priority
 * and bound instance IDs from any TriggerBase.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerBase;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class TriggerExport extends ResourceExport {

    @NotNull
    private ActiveStatus status;

    private Boolean isGdprRelevant;

    private String comment;

    /**
     * This is a primitive short, so an instance made with the no-args constructor has priority 0,
     * not null.
     */
    private short priority;

    private Set<String> instanceIds;

    protected TriggerExport(final TriggerBase triggerBase, final List<ResourceRoleEntity> resourceRoleEntities) {

        super(
                triggerBase.getName(),
                resourceRoleEntities
        );

        status = triggerBase.getStatus();
        isGdprRelevant = triggerBase.getIsGdprRelevant();
        comment = triggerBase.getComment();
        priority = triggerBase.getPriority();
        // Only the instance IDs are exported. They are collected into a set, so a repeated ID
        // appears once.
        instanceIds = triggerBase.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet());
    }

}
