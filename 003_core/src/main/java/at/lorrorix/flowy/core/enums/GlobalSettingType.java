/*
 * Scopes that global settings belong to: admin, processing, and frontend.
 */
package at.lorrorix.flowy.core.enums;

public enum GlobalSettingType {

    ADMIN,
    PROCESSING,
    FRONTEND
}
