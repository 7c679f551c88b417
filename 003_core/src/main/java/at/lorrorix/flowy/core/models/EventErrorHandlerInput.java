/*
 * Data passed to an error handler about a failed event: the triggering process, the failed event's
 * id, its listen status, per-step exceptions, the event-level exception and any output.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.projections.StepExceptionProj;

import java.util.Map;
import java.util.Set;

public record EventErrorHandlerInput(long triggerProcessId,
                                     long failedEventId,
                                     ListenEventStatus listenStatus,
                                     Set<StepExceptionProj> stepExceptions,
                                     EventException eventException,
                                     Map<String, Object> output) {

}
