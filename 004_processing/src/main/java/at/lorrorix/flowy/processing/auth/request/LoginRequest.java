/*
 * Mutable body for /login, carrying an email plus either a password (with an optional OTP) or an
 * API key.
 */
package at.lorrorix.flowy.processing.auth.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginRequest {

    @NotBlank
    private String email;

    private String password;

    private String apiKey;

    @Pattern(regexp = "^\\d{6}$", message = "OTP code should be 6 digits")
    private String otpCode;

    /**
     * The no-argument constructor and setters let the JSON body be bound field by field.
     */
    public LoginRequest() {
        // no-op
    }

    public LoginRequest(final String email, final String password, final String apiKey, final String otpCode) {
        this.email = email;
        this.password = password;
        this.apiKey = apiKey;
        this.otpCode = otpCode;
    }
}
