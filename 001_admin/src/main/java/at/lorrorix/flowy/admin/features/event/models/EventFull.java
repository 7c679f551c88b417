/*
 * Detailed event view that adds inputs, outputs, exception details, scheduling timestamps,
 * priority and version to the summary fields, all read from the same entity. The class is final
 * and, unlike its parent, has only the entity constructor.
 */
package at.lorrorix.flowy.admin.features.event.models;

import at.lorrorix.flowy.core.entities.EventEntity;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public final class EventFull extends Event {

    private final String receivingInstanceId;

    private final Long parentEventId;
    private final Long parentProcessId;
    /**
     * Input and output are stored as untyped objects, exactly as the entity returns them, with no
     * conversion or copying here.
     */
    private final Object input;
    private final Object output;
    private final Boolean respondSent;
    private final String exceptionMessage;
    private final String exceptionStackTrace;
    private final String exceptionName;

    private final short priority;
    private final OffsetDateTime shouldFinishBy;
    private final OffsetDateTime finishedOn;
    private final OffsetDateTime heartbeat;
    private final OffsetDateTime sentOn;
    /**
     * The version is copied as read; nothing in this class checks or increments it.
     */
    private final Long version;

    public EventFull(final EventEntity eventEntity) {
        // Sets the summary fields first.
        super(eventEntity);

        receivingInstanceId = eventEntity.getReceivingInstanceId();

        parentEventId = eventEntity.getParentEventId();
        parentProcessId = eventEntity.getParentProcessId();
        input = eventEntity.getInput();
        output = eventEntity.getOutput();
        respondSent = eventEntity.getRespondSent();
        exceptionMessage = eventEntity.getExceptionMessage();
        exceptionStackTrace = eventEntity.getExceptionStackTrace();
        exceptionName = eventEntity.getExceptionName();

        priority = eventEntity.getPriority();
        shouldFinishBy = eventEntity.getShouldFinishBy();
        finishedOn = eventEntity.getFinishedOn();
        heartbeat = eventEntity.getHeartbeat();
        sentOn = eventEntity.getSentOn();
        version = eventEntity.getVersion();
    }
}
