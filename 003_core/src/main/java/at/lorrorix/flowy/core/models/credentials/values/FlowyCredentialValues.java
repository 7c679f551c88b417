package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Flowy instance credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class FlowyCredentialValues {

    /**
     * Base URL of the Flowy instance.
     */
    @NotBlank
    private String url;

    /**
     * Email of the account the API key belongs to; the hub login sends it.
     */
    @NotBlank
    private String username;

    /**
     * API key.
     */
    @NotBlank
    private String apiKey;

}
