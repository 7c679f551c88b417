/*
 * Holds login credentials. Email and password must be non-blank, and the optional OTP code, when
 * given, must be exactly six digits.
 */
package at.lorrorix.flowy.admin.features.auth.requests;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class LoginRequest {

    @NotBlank
    private String email;

    @NotBlank
    private String password;

    @Pattern(regexp = "^\\d{6}$")
    private String otpCode;
}
