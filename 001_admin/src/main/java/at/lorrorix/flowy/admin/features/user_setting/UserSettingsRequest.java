/*
 * Body for saving settings; under @Valid, @NotEmpty rejects a missing or empty settings map.
 */
package at.lorrorix.flowy.admin.features.user_setting;

import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class UserSettingsRequest {

    @NotEmpty
    private Map<String, Object> settings;

}
