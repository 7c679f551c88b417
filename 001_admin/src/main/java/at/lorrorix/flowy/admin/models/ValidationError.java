/*
 * Immutable pair of a field name and the error text reported for that field.
 */
package at.lorrorix.flowy.admin.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ValidationError {
    private final String field;
    private final String error;
}
