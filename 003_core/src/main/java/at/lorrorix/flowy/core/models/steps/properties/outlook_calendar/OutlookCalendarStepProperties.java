/*
 * Configures an Outlook calendar step: an action, the name of the stored credential, and a fields
 * object whose class Jackson chooses from the action value. Validation requires all three and
 * cascades into the chosen fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import at.lorrorix.flowy.core.enums.OutlookCalendarAction;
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

/**
 * Type id NONE keeps Jackson from writing or expecting a type id for this class itself.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class OutlookCalendarStepProperties implements StepProperties {

    /**
     * Its value is the key that selects the fields class.
     */
    @NotNull
    private OutlookCalendarAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * EXTERNAL_PROPERTY reads the id beside fields, so {"action":"DELETE","fields":{...}} builds
     * an OutlookCalendarDeleteFields.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // Five ids map to five different classes; an action name missing here has no class to
            // bind to.
            @JsonSubTypes.Type(value = OutlookCalendarCreateFields.class, name = "CREATE"),
            @JsonSubTypes.Type(value = OutlookCalendarListFields.class, name = "LIST"),
            @JsonSubTypes.Type(value = OutlookCalendarUpdateFields.class, name = "UPDATE"),
            @JsonSubTypes.Type(value = OutlookCalendarDeleteFields.class, name = "DELETE"),
            @JsonSubTypes.Type(value = OutlookCalendarAuthFields.class, name = "AUTH")
    })
    @Schema(description = """
            CREATE: OutlookCalendarCreateFields,
            LIST: OutlookCalendarListFields,
            UPDATE: OutlookCalendarUpdateFields,
            DELETE: OutlookCalendarDeleteFields,
            AUTH: OutlookCalendarAuthFields
            """)
    private Object fields;

}
