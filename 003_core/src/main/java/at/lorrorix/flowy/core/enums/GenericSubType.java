/*
 * Element types for generic values, a subset of DataType's constant names.
 */
package at.lorrorix.flowy.core.enums;

public enum GenericSubType {

    NUMBER,
    INTEGER,
    DOUBLE,
    BOOLEAN,
    STRING,
    TIMESTAMP,
    OBJECT
}
