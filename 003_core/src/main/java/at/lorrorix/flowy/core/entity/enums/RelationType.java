/*
 * Names the four cardinalities a relation between two entities can take.
 */
package at.lorrorix.flowy.core.entity.enums;

public enum RelationType {
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY,
}
