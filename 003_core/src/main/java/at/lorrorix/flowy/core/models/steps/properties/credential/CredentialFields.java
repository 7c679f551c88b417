/*
 * Base type for the fields of a credential-writing step: the type value both names the credential
 * kind and chooses, through Jackson, the class of values. Name, role permissions and values are
 * validated together, with @Valid cascading into roles and into the chosen values object.
 */
package at.lorrorix.flowy.core.models.steps.properties.credential;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.RoleIdPermission;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

/**
 * The credential to write. Every value inside values is a cache path resolved when the step runs;
 * type is also the type id of values.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public abstract class CredentialFields implements Serializable {

    /**
     * Its JSON value is the type id read for values, so it must match one of the names listed
     * below.
     */
    @NotNull
    private ProcessCredentialType type;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    /**
     * Optional; when present, each RoleIdPermission is validated.
     */
    @Valid
    private List<RoleIdPermission> roles;

    /**
     * EXTERNAL_PROPERTY reads the id from the sibling type key, so {"type":"REST","values":{...}}
     * deserializes values as a HashMap.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "type")
    @JsonSubTypes({
            // REST maps to a plain HashMap, so its keys are free-form; the other two names map to
            // typed value classes.
            @JsonSubTypes.Type(value = HashMap.class, name = "REST"),
            @JsonSubTypes.Type(value = PaymentSensePacCredentialValues.class, name = "PAYMENT_SENSE_PAC"),
            @JsonSubTypes.Type(value = PaymentSenseConnectECredentialValues.class, name = "PAYMENT_SENSE_CONNECT_E")
    })
    @Schema(description = """
            REST: Map<String, String> of cache paths,
            PAYMENT_SENSE_PAC: PaymentSensePacCredentialValues with cache paths,
            PAYMENT_SENSE_CONNECT_E: PaymentSenseConnectECredentialValues with cache paths
            """)
    private Object values;

}
