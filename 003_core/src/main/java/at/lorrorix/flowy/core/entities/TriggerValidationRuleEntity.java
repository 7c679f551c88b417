/*
 * Maps the trigger_validation_rule table: each row names a validation rule of a
 * TriggerValidationType and belongs to one TriggerRestEntity through trigger_id, with creation and
 * modification times inherited.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.TriggerValidationType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "trigger_validation_rule")
public class TriggerValidationRuleEntity extends UpdatableEntity {

    /**
     * Stored as the constant's name, so renaming a TriggerValidationType constant breaks saved
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @Getter
    @Setter
    private TriggerValidationType type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trigger_id")
    @Getter
    @Setter
    private TriggerRestEntity trigger;

    @Getter
    @Setter
    private String validationRuleName;

}
