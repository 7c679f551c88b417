/*
 * Row of the event table tracking one run of a process. It records the trigger and process it
 * belongs to, its type and status, JSON input and output, and the instance and thread that took
 * it. It also holds timestamps for processing start, deadline, heartbeat, sending and finish, plus
 * an exception name, message and stack trace. Parent ids link a child run to the event and process
 * that started it.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.consts.AppConst;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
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
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "event")
public class EventEntity extends UpdatableEntity {

    @Column(name = "trigger_id")
    private Long triggerId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;

    /**
     * Stored by name, as is status below, so renaming an EventType or EventStatus constant leaves
     * old rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private EventType type;

    private String receivingInstanceId;

    /**
     * Parent Event ID if running as child Process
     */
    private Long parentEventId;

    /**
     * Parent Process ID if running as child Process
     */
    private Long parentProcessId;

    @Enumerated(EnumType.STRING)
    private EventStatus status;

    /**
     * Input is mapped by the hypersistence JsonType to a json column. Output below uses
     * Hibernate's own JSON JDBC type and is always fetched eagerly.
     */
    @Type(JsonType.class)
    @Column(columnDefinition = "json")
    private Map<String, Object> input;

    @Basic(fetch = FetchType.EAGER)
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> output;

    /**
     * Starts false on each new entity, so the field is non-null unless set to null.
     */
    private Boolean respondSent = false;

    private String instanceId;

    private Long threadId;

    private OffsetDateTime processingStartOn;

    private OffsetDateTime shouldFinishBy;

    private String exceptionMessage;

    private String exceptionStackTrace;

    private String exceptionName;

    /**
     * Defaults to AppConst.EVENT_PRIORITY, which is 64.
     */
    private short priority = AppConst.EVENT_PRIORITY;

    /**
     * With a boolean named isHandled, Lombok generates isHandled() and setHandled(), not
     * isIsHandled().
     */
    private boolean isHandled = false;

    private OffsetDateTime finishedOn;

    private OffsetDateTime heartbeat;

    private OffsetDateTime sentOn;

    private Long version;

}
