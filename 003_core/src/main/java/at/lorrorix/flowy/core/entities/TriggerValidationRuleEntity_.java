/*
 * Holds the JPA static metamodel of TriggerValidationRuleEntity on top of UpdatableEntity_: name
 * constants for string-based queries and typed handles the persistence provider sets at startup.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.TriggerValidationType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerValidationRuleEntity.class)
public abstract class TriggerValidationRuleEntity_ extends UpdatableEntity_ {

    public static final String VALIDATION_RULE_NAME = "validationRuleName";
    public static final String TRIGGER = "trigger";
    public static final String TYPE = "type";

    public static volatile SingularAttribute<TriggerValidationRuleEntity, String> validationRuleName;
    /**
     * Typed handle for joining from a rule to its TriggerRestEntity in criteria queries.
     */
    public static volatile SingularAttribute<TriggerValidationRuleEntity, TriggerRestEntity> trigger;
    public static volatile SingularAttribute<TriggerValidationRuleEntity, TriggerValidationType> type;
    public static volatile EntityType<TriggerValidationRuleEntity> class_;

}
