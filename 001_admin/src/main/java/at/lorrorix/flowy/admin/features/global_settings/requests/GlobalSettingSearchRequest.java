/*
 * Query-parameter object, flattened by springdoc, holding an optional setting type to filter by.
 */
package at.lorrorix.flowy.admin.features.global_settings.requests;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
public final class GlobalSettingSearchRequest {

    private GlobalSettingType type;
}
