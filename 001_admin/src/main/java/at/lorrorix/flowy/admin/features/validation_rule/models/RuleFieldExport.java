/*
 * Flattened copy of a rule field for export, filled by the converting constructor from the field's
 * name, required flag, data type, generic sub-type and rules. The no-argument constructor and
 * setters let it be built empty.
 */
package at.lorrorix.flowy.admin.features.validation_rule.models;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.RuleValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class RuleFieldExport {

    private String name;

    private Boolean isRequired;

    private DataType dataType;

    private GenericSubType genericSubType;

    /**
     * The converting constructor does not set this, so it stays null unless a caller sets it.
     */
    private String validationRuleName;

    private List<RuleValue> rules = new ArrayList<>();

    public RuleFieldExport(final RuleField ruleField) {
        this.name = ruleField.getName();
        this.isRequired = ruleField.getIsRequired();
        this.dataType = ruleField.getDataType();
        this.genericSubType = ruleField.getGenericSubType();
        // Replaces the empty default list with the source field's rule list.
        this.rules = ruleField.getRules();
    }

}
