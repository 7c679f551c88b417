/*
 * Report filter that also takes a ReportType value, which is marked NotNull, so validation rejects
 * requests without it.
 */
package at.lorrorix.flowy.admin.features.event.requests;

import at.lorrorix.flowy.admin.features.event.ReportType;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class ReportWithTypeRequest extends ReportRequest {

    @NotNull
    private ReportType reportType;
}
