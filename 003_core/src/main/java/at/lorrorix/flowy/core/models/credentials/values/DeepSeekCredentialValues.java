package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * DeepSeek AI credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class DeepSeekCredentialValues implements Serializable {

    /**
     * API key used to authenticate requests against the DeepSeek API.
     */
    @NotBlank
    private String apiKey;

}
