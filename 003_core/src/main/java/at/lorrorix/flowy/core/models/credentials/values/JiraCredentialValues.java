package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Jira credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class JiraCredentialValues {

    /**
     * Base URL of the Jira instance.
     */
    @NotBlank
    private String url;

    /**
     * Jira account e-mail.
     */
    @NotBlank
    private String email;

    /**
     * Jira account API token.
     */
    @NotBlank
    private String apiToken;

}
