/*
 * Reports a field whose value has the wrong type, and keeps the field name, an optional validation
 * type and the expected type. The expected type is held either as a plain data type or as an array
 * element subtype. Only the two static factories create instances, one for plain types and one for
 * arrays. Each factory leaves the other kind's field null, so a caller can test which of the two
 * is set.
 */
package at.lorrorix.flowy.processing.exceptions.validation;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.processing.exceptions.ValidationException;

import lombok.Getter;

@Getter
public final class TypeValidationException extends ValidationException {

    private final TriggerValidationType validationType;
    private final String fieldName;
    private final DataType dataType;
    private final GenericSubType genericSubType;

    private TypeValidationException(String message,
            TriggerValidationType validationType,
            String fieldName,
            DataType dataType,
            GenericSubType genericSubType) {
        super(message);
        this.validationType = validationType;
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.genericSubType = genericSubType;
    }

    /**
     * Plain type case: getGenericSubType returns null, and a null validation type drops the from
     * part, giving Field 'name' must be <type>.
     */
    public static TypeValidationException of(TriggerValidationType validationType, String fieldName, DataType dataType) {
        String message = validationType == null
                ? String.format("Field '%s' must be %s", fieldName, dataType)
                : String.format("Field '%s' from %s must be %s", fieldName, validationType, dataType);
        return new TypeValidationException(message, validationType, fieldName, dataType, null);
    }

    /**
     * Array case: the text always says ARRAY and names only the element subtype, so field tags
     * gives Field 'tags' must be ARRAY of elements with <subtype> type; getDataType returns null.
     */
    public static TypeValidationException ofGeneric(TriggerValidationType validationType, String fieldName, GenericSubType genericSubType) {
        String message = validationType == null
                ? String.format("Field '%s' must be ARRAY of elements with %s type", fieldName, genericSubType)
                : String.format("Field '%s' from %s must be ARRAY of elements with %s type", fieldName, validationType, genericSubType);
        return new TypeValidationException(message, validationType, fieldName, null, genericSubType);
    }
}
