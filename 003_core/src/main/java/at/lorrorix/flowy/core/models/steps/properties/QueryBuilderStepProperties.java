/*
 * Configures a query builder step: an optional script engine and delimiter plus a list of query
 * conditions.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.ScriptEngineType;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class QueryBuilderStepProperties extends TargetObjectProperties {

    private ScriptEngineType scriptEngine;

    private String delimiter;

    /**
     * Null or an empty list fails validation, so at least one condition is required.
     */
    @NotEmpty
    private List<QueryCondition> queryConditions;

}
