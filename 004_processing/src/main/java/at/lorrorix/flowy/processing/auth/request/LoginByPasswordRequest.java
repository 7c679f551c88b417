/*
 * Immutable credential holder that the login controller passes to the auth service.
 */
package at.lorrorix.flowy.processing.auth.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;

@Getter
public class LoginByPasswordRequest {

    @NotBlank
    private String email;

    @NotBlank
    private String password;

    @Pattern(regexp = "^\\d{6}$")
    private String otpCode;

    public LoginByPasswordRequest(final String email, final String password, final String otpCode) {
        this.email = email;
        this.password = password;
        this.otpCode = otpCode;
    }
}
