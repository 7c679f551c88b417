/*
 * Holds the settings of a storage step: an action, a scripted key and a fields object whose
 * concrete class Jackson picks from the action value. Validation requires all three and cascades
 * into the chosen fields object.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.StorageAction;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.storage.GetStorageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.storage.UpsertStorageStepFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Type id NONE at class level means Jackson reads and writes this class without a type id of its
 * own, leaving type handling to fields.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class StorageStepProperties extends ScriptEngineStepProperties {

    @NotNull
    private StorageAction action;

    /**
     * Script giving the storage key.
     */
    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String key;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // An action value missing from this list has no fields class to map to.
            @JsonSubTypes.Type(value = GetStorageStepFields.class, name = "GET"),
            @JsonSubTypes.Type(value = UpsertStorageStepFields.class, name = "UPSERT")
    })
    @Schema(description = """
            GET: GetStorageStepFields,
            UPSERT: UpsertStorageStepFields
            """)
    private Object fields;

}
