/*
 * Holds the tenant, client ID and client secret of an Outlook calendar credential. Bean Validation
 * rejects any of them that is null, empty or only whitespace.
 */
package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class OutlookCalendarCredentialValues {

  @NotBlank private String tenant;
  @NotBlank private String clientId;
  @NotBlank private String clientSecret;
}
