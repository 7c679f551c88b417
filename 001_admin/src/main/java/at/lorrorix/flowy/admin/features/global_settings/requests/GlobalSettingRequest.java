/*
 * Request body wrapper whose values payload, of any type, must be present and is itself validated.
 */
package at.lorrorix.flowy.admin.features.global_settings.requests;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class GlobalSettingRequest<T> {

    @NotNull
    @Valid
    private T values;
}
