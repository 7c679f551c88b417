/*
 * One rule check: a rule type, the value it is compared against and an optional failure message.
 * Type and value must be non-null under Bean Validation.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.RuleType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class RuleValue implements Serializable {

    @NotNull
    private RuleType type;

    @NotNull
    private Object value;

    private String failureMessage;

    /**
     * Shallow copy: the value object is shared with the source, not duplicated.
     */
    public RuleValue(RuleValue other) {
        this.type = other.type;
        this.value = other.value;
        this.failureMessage = other.failureMessage;
    }
}
