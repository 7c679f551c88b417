/*
 * Describes one field checked by validation rules: its name, whether it is required, its data
 * type, an optional generic subtype, a named validation rule, a description and a list of
 * RuleValue checks. Bean Validation requires a non-blank name and a non-null flag and data type.
 * It cascades into each RuleValue, and the class-level @RuleTypeConstraint checks the whole
 * object. Equality and hash code cover every field, including the rules list.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.validation.RuleTypeConstraint;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@RuleTypeConstraint
@AllArgsConstructor
@NoArgsConstructor
public final class RuleField implements Serializable {

    @NotBlank
    private String name;

    @NotNull
    private Boolean isRequired;

    @NotNull
    private DataType dataType;

    private GenericSubType genericSubType;

    private String validationRuleName;

    private String description;

    /**
     * Starts empty for no-arg construction, but the all-args constructor and the setter can still
     * place null here.
     */
    @Valid
    private List<RuleValue> rules = new ArrayList<>();

    /**
     * Copying constructor: a null rules list in the source becomes an empty list.
     */
    public RuleField(RuleField other) {
        this.name = other.name;
        this.isRequired = other.isRequired;
        this.dataType = other.dataType;
        this.genericSubType = other.genericSubType;
        this.validationRuleName = other.validationRuleName;
        this.description = other.description;
        // Copies each RuleValue through its own copying constructor, so changes to the copy's list
        // or its entries leave the source untouched. Each rule's value object is still shared with
        // the source.
        this.rules = other.rules != null
                ? other.rules.stream().map(RuleValue::new).collect(Collectors.toList())
                : new ArrayList<>();
    }
}
