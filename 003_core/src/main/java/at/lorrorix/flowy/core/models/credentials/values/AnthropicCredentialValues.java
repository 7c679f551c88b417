package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Anthropic AI credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class AnthropicCredentialValues {

    /**
     * API key used to authenticate requests against the Anthropic API.
     */
    @NotBlank
    private String apiKey;

}
