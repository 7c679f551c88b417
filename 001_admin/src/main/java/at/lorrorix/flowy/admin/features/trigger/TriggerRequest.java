/*
 * Holds the shared trigger fields of an admin create or update request, with their validation
 * limits.
 */
package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.Length;

@Getter
@Setter
public abstract class TriggerRequest extends ResourceRequest {
  @NotNull
  private Long processId;
  @NotNull
  private ActiveStatus status;
  @NotNull
  private Boolean isGdprRelevant = false;
  @Length(max = 3072)
  private String comment;
  @Positive
  private short priority = 64;
  @Size(max = 48)
  private Set<String> instanceIds;
}
