/*
 * Resource kinds kept for entities; every name must also exist in the core ResourceType enum.
 */
package at.lorrorix.flowy.admin.features.entity.enums;

public enum EntityResourceType {
    VALIDATION_RULE,
    PROCESS,
    TRIGGER_REST,
    TRIGGER_MESSAGING
}
