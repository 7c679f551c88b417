/*
 * Carries the current and the new password, each checked only for being non-blank.
 */
package at.lorrorix.flowy.admin.features.password;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class UpdatePasswordRequest {
    @NotBlank
    private String oldPassword;

    @NotBlank
    private String newPassword;
}
