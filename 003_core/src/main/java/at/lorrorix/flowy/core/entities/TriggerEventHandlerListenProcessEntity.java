/*
 * Maps one link row: a process that an event-handler trigger listens to.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "trigger_event_handler_listen_process")
@Getter
@Setter
public class TriggerEventHandlerListenProcessEntity extends CreatableEntity {

    /**
     * Owning side of the handler's link set, loaded on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trigger_event_handler_id")
    private TriggerEventHandlerEntity triggerEventHandler;

    /**
     * Without a fetch type it uses the ManyToOne default of eager, so the process loads with the
     * link.
     */
    @ManyToOne
    @JoinColumn(name = "listen_process_id")
    private ProcessEntity listenProcess;

}
