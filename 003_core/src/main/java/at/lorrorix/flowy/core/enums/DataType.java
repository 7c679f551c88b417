/*
 * Value types, two file formats, and array and object containers.
 */
package at.lorrorix.flowy.core.enums;

public enum DataType {

    NUMBER,
    INTEGER,
    LONG,
    DOUBLE,
    BOOLEAN,
    STRING,
    TIMESTAMP,

    FILE_JSON,
    FILE_XML,

    ARRAY,
    OBJECT
}
