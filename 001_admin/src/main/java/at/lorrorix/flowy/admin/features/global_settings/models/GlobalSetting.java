package at.lorrorix.flowy.admin.features.global_settings.models;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import java.util.Date;

/**
 * Listing view of a setting, without its values.
 */
public record GlobalSetting(long id, GlobalSettingType type, Date modifiedOn) {}
