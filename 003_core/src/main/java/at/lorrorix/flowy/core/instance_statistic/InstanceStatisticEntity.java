/*
 * A persisted sample of one instance's available memory and CPU load percentage. The creation
 * timestamp inherited from the base entity is what the retention cleanup compares against.
 */
package at.lorrorix.flowy.core.instance_statistic;

import at.lorrorix.flowy.core.entities.CreatableEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "instance_statistic")
@Getter
@Setter
@ToString
public class InstanceStatisticEntity extends CreatableEntity {

    private String instanceId;
    private Long availableMemory;
    private Short cpuLoad;

}
