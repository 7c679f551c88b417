/*
 * Body shared by user creation and update. The attempt limits are primitive ints, so an omitted
 * value stays 0 and fails the 1–64 range check.
 */
package at.lorrorix.flowy.admin.features.user;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class UserRequest {

    @NotBlank
    private String name;

    @NotNull
    private ActiveStatus status;

    @NotBlank
    private String email;

    @NotNull
    private Set<Long> roles;

    @Min(1)
    @Max(64)
    private int allowedLoginAttempts;

    @Min(1)
    @Max(64)
    private int allowedApiAttempts;
}
