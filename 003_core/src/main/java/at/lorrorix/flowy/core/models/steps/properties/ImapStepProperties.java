/*
 * Describes an IMAP mailbox step: the action, the credential, the folder, the SSL switch and
 * action-specific filters. The action value doubles as the type id that selects the filter class
 * for fields. Script evaluation comes from ScriptEngineStepProperties, which this class extends,
 * so its fields are part of equality too.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.ImapAction;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.imap.AttachmentsFilters;
import at.lorrorix.flowy.core.models.steps.properties.imap.EmailIdFilters;
import at.lorrorix.flowy.core.models.steps.properties.imap.SearchFilters;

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
 * Id.NONE at class level stops type info being read or written for this object itself. Only fields
 * uses a type id.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class ImapStepProperties extends ScriptEngineStepProperties {

    /**
     * Its name selects the class of fields from the list below.
     */
    @NotNull
    private ImapAction action;

    /**
     * Per the schema, either a cache path or a literal credential name.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Script giving the folder name; empty means the inbox.
     */
    @Schema(description = "Supported: scripting, raw value. Default: INBOX")
    private String folder;

    /**
     * A primitive boolean, so an omitted value is read as false.
     */
    private boolean sslEnable;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // MARK_READ, MARK_UNREAD and DELETE all take EmailIdFilters, while SEARCH and
            // ATTACHMENTS each have their own class.
            @JsonSubTypes.Type(value = SearchFilters.class, name = "SEARCH"),
            @JsonSubTypes.Type(value = EmailIdFilters.class, name = "MARK_READ"),
            @JsonSubTypes.Type(value = EmailIdFilters.class, name = "MARK_UNREAD"),
            @JsonSubTypes.Type(value = EmailIdFilters.class, name = "DELETE"),
            @JsonSubTypes.Type(value = AttachmentsFilters.class, name = "ATTACHMENTS")
    })
    @Schema(description = """
            SEARCH: SearchFilters,
            MARK_READ: EmailIdFilters,
            MARK_UNREAD: EmailIdFilters,
            DELETE: EmailIdFilters,
            ATTACHMENTS: AttachmentsFilters
            """)
    private Object fields;

}
