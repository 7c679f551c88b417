/*
 * Record pairing a setting id with its type.
 */
package at.lorrorix.flowy.admin.features.setting.models;

import at.lorrorix.flowy.core.enums.SettingType;

public record SettingIdType(long id, SettingType type) {}
