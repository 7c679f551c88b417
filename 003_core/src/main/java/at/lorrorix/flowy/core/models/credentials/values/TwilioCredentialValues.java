package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Twilio credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class TwilioCredentialValues {

    /**
     * Twilio account SID.
     */
    @NotBlank
    private String sid;

    /**
     * Twilio authentication token.
     */
    @NotBlank
    private String token;

}
