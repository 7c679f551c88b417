/*
 * Access levels on a resource, named view, use, and edit.
 */
package at.lorrorix.flowy.core.enums;

public enum PermissionType {

    VIEW,
    USE,
    EDIT
}
