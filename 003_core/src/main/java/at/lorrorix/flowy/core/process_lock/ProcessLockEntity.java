/*
 * JPA entity mapped to the process_lock table, whose rows each reference a process;
 * ProcessLockRepository loads these rows under a pessimistic write lock.
 */
package at.lorrorix.flowy.core.process_lock;

import at.lorrorix.flowy.core.entities.BaseEntity;
import at.lorrorix.flowy.core.entities.ProcessEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Entity
@Table(name = "process_lock")
public class ProcessLockEntity extends BaseEntity {

    /**
     * Lazy, so the process is loaded only on first access, which needs an open persistence
     * context.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;
}
