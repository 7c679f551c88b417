/*
 * Records one instance id against a trigger id.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "trigger_instance")
@Getter
@Setter
public class TriggerInstanceEntity extends CreatableEntity {

    /**
     * Primitive long, never null; TriggerBase.instances joins on this same column.
     */
    @Column(name = "trigger_id")
    private long triggerId;

    private String instanceId;

}
