package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * MS Graph API credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class MsGraphApiCredentialValues {

    /**
     * Microsoft Entra tenant ID (or domain).
     */
    @NotBlank
    private String tenant;

    /**
     * Azure application (client) ID.
     */
    @NotBlank
    private String clientId;

    /**
     * Azure application client secret.
     */
    @NotBlank
    private String clientSecret;

}
