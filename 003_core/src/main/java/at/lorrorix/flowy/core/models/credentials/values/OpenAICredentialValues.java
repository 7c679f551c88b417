package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * OpenAI credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class OpenAICredentialValues {

    /**
     * API key sent as bearer token to the OpenAI API.
     */
    @NotBlank
    private String token;

}
