/*
 * Maps an event-driven trigger: the shared trigger columns, a started process, the event type and
 * status it listens for, and the processes it listens to. Those links are held as separate link
 * rows that cascade from the handler. It also keeps a listen start time and a role set filtered on
 * TRIGGER_EVENT_HANDLER.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "trigger_event_handler")
@Getter
@Setter
public class TriggerEventHandlerEntity extends TriggerBase {

    /**
     * The Lombok getter overrides TriggerBase.getProcess; it loads only on first access.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;

    /**
     * Stored as constant names, so renaming a constant no longer matches existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ListenEventType listenType;

    @Enumerated(EnumType.STRING)
    private ListenEventStatus listenStatus;

    /**
     * Every operation on the handler cascades to the link rows. Each link must have its
     * triggerEventHandler set, because the link owns the foreign key.
     */
    @OneToMany(mappedBy = "triggerEventHandler", cascade = CascadeType.ALL)
    private Set<TriggerEventHandlerListenProcessEntity> triggerEventHandlerListenProcesses = new HashSet<>();

    /**
     * Set to the moment the object is built; a loaded row replaces it with the stored value.
     */
    private OffsetDateTime listenStartDate = OffsetDateTime.now();

    /**
     * Read-only join on resource_id, restricted to TRIGGER_EVENT_HANDLER roles.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'TRIGGER_EVENT_HANDLER'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
