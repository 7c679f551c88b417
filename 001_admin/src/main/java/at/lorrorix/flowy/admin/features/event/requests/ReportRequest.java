/*
 * Report filter with a required date range and optional process, status, trigger and type filters;
 * it does not build on the date search requests.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class ReportRequest {
    @NotNull
    private OffsetDateTime dateFrom;
    @NotNull
    private OffsetDateTime dateTill;
    /**
     * Min only applies when a value is present: null passes, but zero or a negative id fails.
     */
    @Min(1)
    private Long processId;
    private EventStatus status;
    @Min(1)
    private Long triggerId;
    private EventType type;
}
