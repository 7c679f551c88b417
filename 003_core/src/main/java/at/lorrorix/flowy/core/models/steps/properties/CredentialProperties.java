/*
 * Describes a step that creates, updates, enables or disables a stored credential. The action
 * value also serves as the type id for fields, so the class of fields follows from the action.
 * Bean validation checks both values.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.CredentialAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.credential.CreateCredentialFields;
import at.lorrorix.flowy.core.models.steps.properties.credential.CredentialNameFields;
import at.lorrorix.flowy.core.models.steps.properties.credential.UpdateCredentialFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Id.NONE at class level means no type id of its own is read or written for this object. Type
 * handling applies only to fields.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class CredentialProperties implements StepProperties {

    @NotNull
    private CredentialAction action;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // ENABLE and DISABLE share CredentialNameFields, so both take the same input. A new
            // action needs an entry here and in the @Schema text.
            @JsonSubTypes.Type(value = CreateCredentialFields.class, name = "CREATE"),
            @JsonSubTypes.Type(value = UpdateCredentialFields.class, name = "UPDATE"),
            @JsonSubTypes.Type(value = CredentialNameFields.class, name = "ENABLE"),
            @JsonSubTypes.Type(value = CredentialNameFields.class, name = "DISABLE")
    })
    @Schema(description = """
            CREATE: CreateCredentialFields,
            UPDATE: UpdateCredentialFields,
            ENABLE: CredentialNameFields,
            DISABLE: CredentialNameFields
            """)
    private Object fields;

}
