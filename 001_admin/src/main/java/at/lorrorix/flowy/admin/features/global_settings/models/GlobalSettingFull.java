/*
 * Record of a global setting with its values as a string-keyed map, plus id, type and modification
 * time.
 */
package at.lorrorix.flowy.admin.features.global_settings.models;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import java.time.OffsetDateTime;
import java.util.Map;

public record GlobalSettingFull(long id, GlobalSettingType type, Map<String, Object> values, OffsetDateTime modifiedOn) {}
