/*
 * Names the property keys that resource steps use. toString returns the key text, and of() maps
 * each supported resource type to its key.
 */
package at.lorrorix.flowy.admin.enums;

import at.lorrorix.flowy.core.enums.ResourceType;

public enum ResourceStepPropertyNameType {

    CREDENTIAL_NAME("credentialName"),
    PROCESS_NAME("processName"),
    PROCESS_SETTING_NAME("processSettingName"),
    TEXT_TEMPLATE_NAME("textTemplate"),
    PLUGIN_NAME("pluginName"),
    LIBRARY_NAME("libraryName"),
    PLUGIN_SETTING_NAME("pluginSettingName");

    private final String value;

    ResourceStepPropertyNameType(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Only six resource types map to a key. SETTING maps to the process setting key, and
     * PLUGIN_SETTING_NAME is never returned here.
     */
    public static ResourceStepPropertyNameType of(final ResourceType type) {
        final var propertyNameType = switch (type) {
            case PROCESS -> PROCESS_NAME;
            case PROCESS_CREDENTIAL -> CREDENTIAL_NAME;
            case PLUGIN -> PLUGIN_NAME;
            case SETTING -> PROCESS_SETTING_NAME;
            case TEXT_TEMPLATE -> TEXT_TEMPLATE_NAME;
            case LIBRARY -> LIBRARY_NAME;
            // Any other resource type fails with an IllegalArgumentException naming the type,
            // while a null type throws NullPointerException from the switch itself.
            default -> throw new IllegalArgumentException(String.format("Resource type [%s] not supported", type));
        };
        return propertyNameType;
    }
}
