/*
 * Record summarising a global setting: id, type and last modification time, without its values.
 */
package at.lorrorix.flowy.admin.features.global_settings.models;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import java.time.OffsetDateTime;

public record GlobalSetting(long id, GlobalSettingType type, OffsetDateTime modifiedOn) {}
