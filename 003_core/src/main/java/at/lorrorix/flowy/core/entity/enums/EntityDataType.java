/*
 * Names the column value types a configured entity field can hold.
 */
package at.lorrorix.flowy.core.entity.enums;

public enum EntityDataType {
    VARCHAR,
    TIMESTAMP,
    BIGINT,
    INTEGER,
    DOUBLE,
    FLOAT,
    JSON,
    BOOLEAN,
    ;

}
