/*
 * Names the four permission kinds a role can hold on an entity.
 */
package at.lorrorix.flowy.core.entity.enums;

public enum EntityPermissionType {
    READ,
    CREATE,
    UPDATE,
    DELETE,
    ;
}
