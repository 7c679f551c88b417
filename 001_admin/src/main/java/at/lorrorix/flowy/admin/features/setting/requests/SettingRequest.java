/*
 * Carries a setting's create or update body: the inherited resource fields, a required active
 * status and a values object of type T.
 */
package at.lorrorix.flowy.admin.features.setting.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SettingRequest<T> extends ResourceRequest {
    @NotNull
    private ActiveStatus status;

    @Valid
    @NotNull
    private T values;
}
