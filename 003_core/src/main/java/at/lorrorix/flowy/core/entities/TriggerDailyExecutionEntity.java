/*
 * Holds a count for a trigger and a day.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "trigger_daily_execution")
@Getter
@Setter
public class TriggerDailyExecutionEntity extends UpdatableEntity {

    /**
     * Plain id value, not a mapped relationship, so no trigger is loaded or checked.
     */
    private Long triggerId;

    private LocalDate day;

    private Long count;

}
