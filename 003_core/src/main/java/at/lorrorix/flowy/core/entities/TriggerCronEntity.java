/*
 * Maps a cron-style trigger: the shared trigger columns plus a started process, a condition string
 * and a role set filtered on TRIGGER_CRON.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "trigger_cron")
@Getter
@Setter
public class TriggerCronEntity extends TriggerBase {

    /**
     * The Lombok getter for this field overrides TriggerBase.getProcess, so the process is
     * returned here instead of null. It loads only on first access.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;

    private String triggerCondition;

    /**
     * Read-only join on resource_id, restricted to TRIGGER_CRON roles.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'TRIGGER_CRON'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
