/*
 * Entity for process_daily_execution rows that pair a process with a calendar day and a Long
 * count.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "process_daily_execution")
public class ProcessDailyExecutionEntity extends UpdatableEntity {

  /**
   * Lazy, so reading the process outside an open session can fail.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "process_id")
  private ProcessEntity process;

  private LocalDate day;

  private Long count;

}
