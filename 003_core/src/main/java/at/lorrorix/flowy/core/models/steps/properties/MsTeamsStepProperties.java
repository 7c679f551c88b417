/*
 * Describes a Microsoft Teams step that authenticates, sends or fetches. The action value is the
 * type id that selects the class of fields, which bean validation then checks.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.MsTeamsAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamAuthFields;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamsFetchFields;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamsSendFields;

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
 * Id.NONE at class level means only fields carries type information.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class MsTeamsStepProperties implements StepProperties {

    @NotNull
    private MsTeamsAction action;

    /**
     * Per the schema, only a raw credential name is supported, not a cache path.
     */
    @NotBlank
    @Schema(description = "Supported: raw value.")
    private String credentialName;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // Each action has its own fields class. Adding an action needs an entry here and in
            // the @Schema text.
            @JsonSubTypes.Type(value = MsTeamAuthFields.class, name = "AUTH"),
            @JsonSubTypes.Type(value = MsTeamsSendFields.class, name = "SEND"),
            @JsonSubTypes.Type(value = MsTeamsFetchFields.class, name = "FETCH")
    })
    @Schema(description = """
            AUTH: MsTeamAuthFields,
            SEND: MsTeamsSendFields,
            FETCH: MsTeamsFetchFields
            """)
    private Object fields;

}
