/*
 * Setting scopes: instance processing, instance admin, process, or plugin.
 */
package at.lorrorix.flowy.core.enums;

public enum SettingType {

    INSTANCE_PROCESSING,
    INSTANCE_ADMIN,
    PROCESS,
    PLUGIN
}
