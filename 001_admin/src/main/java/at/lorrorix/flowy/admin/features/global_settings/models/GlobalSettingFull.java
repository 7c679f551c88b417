package at.lorrorix.flowy.admin.features.global_settings.models;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import java.util.Date;
import java.util.Map;

/**
 * Values are an untyped map whose shape depends on type.
 */
public record GlobalSettingFull(long id, GlobalSettingType type, Map<String, Object> values, Date modifiedOn) {}
