/*
 * Query filter for setting searches: the inherited name and status criteria plus a setting type.
 */
package at.lorrorix.flowy.admin.features.setting.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.core.enums.SettingType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
public class SettingSearchRequest extends SearchByNameAndStatusRequest {
    private SettingType type;
}
