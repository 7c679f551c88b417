/*
 * Lists five entity actions: create, update, delete, search and find by id.
 */
package at.lorrorix.flowy.admin.features.entity.enums;

public enum EntityActionType {
    CREATE,
    UPDATE,
    DELETE,
    SEARCH,
    FIND_BY_ID
}
