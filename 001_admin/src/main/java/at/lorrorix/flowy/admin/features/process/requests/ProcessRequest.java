/*
 * Holds the validated payload for creating or updating a process: status, concurrency limits,
 * timing and retention windows, steps, logging flags and optional validation rule ids. Each
 * field's constraints are checked on their own, while the class-level FieldComparison annotations
 * pair each TTL with maxProcessingDurationInMSec and give "0" as the excluded value.
 */
package at.lorrorix.flowy.admin.features.process.requests;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.validation.FieldComparison;
import at.lorrorix.flowy.core.validation.FieldComparisons;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.Length;

@FieldComparisons({
    @FieldComparison(greaterField = "logsTtlInMSec", lesserField = "maxProcessingDurationInMSec", excludedValue = "0"),
    @FieldComparison(greaterField = "errorsTtlInMSec", lesserField = "maxProcessingDurationInMSec", excludedValue = "0")
})
@Setter
@Getter
public final class ProcessRequest extends ResourceRequest {

  @NotNull
  private ActiveStatus status;

  @Min(1)
  private int overallSimultaneousExecutions;

  @Min(1)
  private int simultaneousExecutionsPerInstance;

  // 604,800,000 ms is 7 × 24 × 3,600,000, one week, which still fits in an int, unlike the TTL
  // bounds below.
  @Min(value = 500)
  @Max(value = 604_800_000, message = "Maximum value is 1 week")
  private int maxProcessingDurationInMSec;

  // 315,360,000,000 ms is 3,650 days of 86,400,000 ms each, too large for an int, so the TTL
  // fields are longs.
  @Min(value = 0)
  @Max(value = 315_360_000_000L, message = "Maximum value is 10 years")
  private long logsTtlInMSec;

  @Min(value = 0)
  @Max(value = 315_360_000_000L, message = "Maximum value is 10 years")
  private long errorsTtlInMSec;

  @Valid
  @NotNull
  private ProcessSteps steps;

  @NotNull
  private Boolean isGdprRelevant = FALSE;

  // Unlike isGdprRelevant and isDebugLogEnabled, this flag and the next have no @NotNull, so an
  // explicit null passes validation.
  private Boolean isStepLogsEnabled = TRUE;

  private Boolean isCacheStepLogsEnabled = TRUE;

  @NotNull
  private Boolean isDebugLogEnabled = TRUE;

  @Length(max = 3072)
  private String comment;

  @Positive
  private Long inputValidationRuleId;

  @Positive
  private Long outputValidationRuleId;

}
