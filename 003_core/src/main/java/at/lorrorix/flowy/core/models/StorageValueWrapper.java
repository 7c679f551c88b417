package at.lorrorix.flowy.core.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Wraps a stored value so that any JSON value, including a plain string or number, is kept as one
 * JSON object.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StorageValueWrapper {

    private Object value;
}
