/*
 * Maps a stored entity column type to the generic data type used in rule fields, and folds DOUBLE
 * and FLOAT into one DOUBLE.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.enums.DataType;

import org.springframework.stereotype.Component;

@Component
public final class DataTypeConverter {

    public DataType entityDataTypeToDataType(final EntityDataType entityDataType) {
        // The switch expression has no default, so adding an EntityDataType constant breaks
        // compilation until it is mapped here; a null argument throws NullPointerException.
        return switch (entityDataType) {
            case VARCHAR -> DataType.STRING;
            case TIMESTAMP -> DataType.TIMESTAMP;
            case BIGINT -> DataType.LONG;
            case INTEGER -> DataType.INTEGER;
            case DOUBLE, FLOAT -> DataType.DOUBLE;
            case JSON -> DataType.OBJECT;
            case BOOLEAN -> DataType.BOOLEAN;
        };
    }

}
