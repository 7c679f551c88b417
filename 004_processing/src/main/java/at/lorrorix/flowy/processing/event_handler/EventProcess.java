/*
 * Row projection of a source event and its process, filled by position from the Criteria
 * constructor expression, so its component order and types must match that query.
 */
package at.lorrorix.flowy.processing.event_handler;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.util.Map;

record EventProcess(long eventId,
                    long processId,
                    ActiveStatus processStatus,
                    Map<String, Object> output,
                    String outputValidationRuleName,
                    String exceptionMessage,
                    String exceptionStackTrace,
                    String exceptionName
) {

}
