/*
 * Says whether searching by a field is off, optional or required.
 */
package at.lorrorix.flowy.core.entity.enums;

public enum SearchType {
    NO,
    OPTIONAL,
    REQUIRED
}
