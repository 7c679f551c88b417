/*
 * Entity for process_step_log rows recording one step of a process run: the owning process, event
 * and history, the step's id, type and status, its finish time, a JSON cache map, exception
 * details and a debug log.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Getter
@Setter
@Table(name = "process_step_log")
public class ProcessStepLogEntity extends CreatableEntity {

  /**
   * All three associations load lazily, so touching them outside an open session can fail.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "process_id")
  private ProcessEntity process;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "event_id")
  private EventEntity event;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "history_id")
  private HistoryEntity history;

  /**
   * Held as a bare id rather than an association, so no join to the child event is mapped.
   */
  private Long childEventId;

  private String instanceId;

  private Integer stepId;

  @Enumerated(EnumType.STRING)
  private StepType stepType;

  @Enumerated(EnumType.STRING)
  private StepStatus status;

  private OffsetDateTime finishedOn;

  @Basic
  @JdbcTypeCode(SqlTypes.JSON)
  private Map<String, Object> cache;

  private String exceptionMessage;

  private String exceptionStackTrace;

  private String exceptionName;

  private String debugLog;

}
