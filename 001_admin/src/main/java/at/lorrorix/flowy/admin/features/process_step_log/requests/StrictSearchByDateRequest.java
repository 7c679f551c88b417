/*
 * Date range for the failure summary. getFailures reads only dateFrom and dateTill, so the paging
 * fields inherited from PageableRequest do not change its result.
 */
package at.lorrorix.flowy.admin.features.process_step_log.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.format.annotation.DateTimeFormat;

@ParameterObject
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class StrictSearchByDateRequest extends PageableRequest {

  /**
   * Validation rejects a request in which either bound is missing. Both bounds are parsed from
   * ISO-8601 date-time text that includes an offset.
   */
  @NotNull
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  OffsetDateTime dateFrom;

  @NotNull
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  OffsetDateTime dateTill;
}
