/*
 * Describes one MongoDB step: the action, a credential and collection name, an optional target
 * object, a single-result flag and a parameters object. Jackson picks the parameters subclass from
 * the sibling action value, and Bean Validation checks the outer fields and cascades into the
 * parameters.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import at.lorrorix.flowy.core.enums.steps.MongodbAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class MongodbStepProperties implements StepProperties {
    @NotNull
    private MongodbAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    private String collectionName;
    private String targetObject;

    /**
     * EXTERNAL_PROPERTY takes the type id from the sibling JSON property "action". For example,
     * {"action":"UPDATE",...} builds UpdateParameters, while DELETE and COUNT both build
     * QueryParameters. A new MongodbAction needs a matching entry here before its parameters can
     * be mapped.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "action")
    @JsonSubTypes({@JsonSubTypes.Type(value = FindParameters.class, name = "FIND"), @JsonSubTypes.Type(value = QueryUpdateParameters.class, name = "INSERT"),
            @JsonSubTypes.Type(value = UpdateParameters.class, name = "UPDATE"), @JsonSubTypes.Type(value = QueryParameters.class, name = "DELETE"),
            @JsonSubTypes.Type(value = QueryParameters.class, name = "COUNT")})
    @Schema(description = """
            FIND: FindParameters,
            INSERT: QueryUpdateParameters,
            UPDATE: UpdateParameters,
            DELETE: QueryParameters,
            COUNT: QueryParameters
            """)
    private MongodbParameters parameters;

    private boolean singleResult;
}
