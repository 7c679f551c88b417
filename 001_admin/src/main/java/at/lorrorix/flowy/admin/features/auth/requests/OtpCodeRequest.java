/*
 * Holds the code for enabling two-factor. Unlike in LoginRequest, the code must be present and
 * exactly six digits.
 */
package at.lorrorix.flowy.admin.features.auth.requests;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OtpCodeRequest {

    @NotNull
    @Pattern(regexp = "^\\d{6}$")
    private String otpCode;
}
