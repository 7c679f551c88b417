/*
 * Carries the forgot-password form: a required, well-formed email plus a required captcha key and
 * answer.
 */
package at.lorrorix.flowy.admin.features.password;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class ForgotPasswordRequest {

    @Email
    @NotBlank
    private String email;

    @NotBlank
    private String captchaKey;

    @NotBlank
    private String captchaAnswer;
}
