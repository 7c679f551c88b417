/*
 * Shared columns and defaults for every trigger kind; as a mapped superclass it has no table, and
 * each subclass table holds these columns. Subclasses with a process column replace getProcess.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PUBLIC)
public abstract class TriggerBase extends ResourceStatusEntity {

    private Boolean isGdprRelevant = false;

    private String comment;

    /**
     * Primitive short, so never null; new triggers start at 64.
     */
    private short priority = 64;

    /**
     * Callers may read and change the returned set, but they cannot replace it. Instance rows
     * match on their trigger_id column.
     */
    @Getter(AccessLevel.PUBLIC)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "trigger_id", referencedColumnName = "id")
    private Set<TriggerInstanceEntity> instances = new HashSet<>();

    /**
     * The process the trigger starts; the subclasses that map a process column override this.
     */
    public ProcessEntity getProcess() {
        // TriggerEntity keeps this, so its process is always null.
        return null;
    }

}
