/*
 * Binds a JDBC step: the action, a credential and a query (each a cache path or a raw value), an
 * optional result path and a single-result flag.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.JdbcAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.validation.JdbcStepQueryConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * JdbcStepQueryConstraint is a class-level constraint, so its validator receives the whole object
 * rather than one field.
 */
@Getter
@Setter
@EqualsAndHashCode
@JdbcStepQueryConstraint
public final class JdbcStepProperties implements StepProperties {

    @NotNull
    private JdbcAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String query;

    private String targetObject;

    /**
     * It is primitive, so it stays false when the JSON omits it.
     */
    private boolean singleResult;
}
