/*
 * Holds an LDAP step: the action, the stored credential to connect with, and a fields object whose
 * class Jackson picks from the action. BIND uses LdapBindFields, which extends LdapModifyFields
 * with object classes.
 */
package at.lorrorix.flowy.core.models.steps.properties.ldap;

import at.lorrorix.flowy.core.enums.steps.LdapAction;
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
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class LdapStepProperties implements StepProperties {

    /**
     * Doubles as the type id key that fields uses.
     */
    @NotNull
    private LdapAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * The id is read from the sibling action key, so {"action":"SEARCH","fields":{...}} gives an
     * LdapSearchFields.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // BIND and MODIFY map to related classes, since LdapBindFields extends
            // LdapModifyFields.
            @JsonSubTypes.Type(value = LdapBindFields.class, name = "BIND"),
            @JsonSubTypes.Type(value = LdapSearchFields.class, name = "SEARCH"),
            @JsonSubTypes.Type(value = LdapModifyFields.class, name = "MODIFY")
    })
    @Schema(description = """
            BIND: LdapBindFields,
            SEARCH: LdapSearchFields,
            MODIFY: LdapModifyFields
            """)
    private Object fields;

}
