/*
 * Flat copy of a validation rule field for export. Unlike the resource exports, it carries no
 * name-and-roles base and is built from a RuleField in one step.
 */
package at.lorrorix.flowy.core.models.exports;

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

    private String validationRuleName;

    private String description;

    private List<RuleValue> rules = new ArrayList<>();

    public RuleFieldExport(RuleField ruleField) {
        name = ruleField.getName();
        isRequired = ruleField.getIsRequired();
        dataType = ruleField.getDataType();
        genericSubType = ruleField.getGenericSubType();
        validationRuleName = ruleField.getValidationRuleName();
        description = ruleField.getDescription();
        // Keeps the list returned by getRules in place of the default empty one and does not
        // convert its RuleValue elements. A null result leaves rules null.
        rules = ruleField.getRules();
    }

}
