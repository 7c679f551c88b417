/*
 * Record carrying a REST base URL, a default locale and an environment name.
 */
package at.lorrorix.flowy.admin.features.global_settings.models;

public record GlobalSettingBasic(String baseUrlRest, String defaultLocale, String environmentName) {}
