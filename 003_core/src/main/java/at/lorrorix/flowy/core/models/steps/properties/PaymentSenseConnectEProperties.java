/*
 * Holds the settings of one payment step and lets Jackson pick the class of its parameters from
 * the action value. When a step is read, the action string fills the enum field and also serves as
 * the type id for parameters. Bean Validation then checks the required fields and cascades into
 * whichever parameter object was chosen.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.PaymentSenseConnectEAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectEAccessTokenParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectECrossReferenceParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectEParameters;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Id.NONE means the object itself carries no type id, so it is read and written as a plain object.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class PaymentSenseConnectEProperties implements StepProperties {

    @NotNull
    private PaymentSenseConnectEAction action;

    @Schema(description = "Supported: cache path, raw value.")
    @NotBlank
    private String credentialName;

    /**
     * Null passes, so the target is optional; a set value must be "$." followed by word characters
     * or dots, e.g. "$.payment.token" matches but "$payment" does not.
     */
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @Valid
    @Schema(description = """
                    ACCESS_TOKEN: PaymentSenseConnectEAccessTokenParameters,
                    PAYMENT_DETAILS: PaymentSenseConnectEParameters,
                    RESUME_PAYMENT: PaymentSenseConnectEParameters,
                    CROSS_REFERENCE_PAYMENT: PaymentSenseConnectECrossReferenceParameters,
                    REVOKE_ACCESS_TOKEN: PaymentSenseConnectEParameters,
                    PAYMENT_METHODS: null
                    """)
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // PAYMENT_METHODS maps to Object, so any parameters sent with it stay generic JSON
            // values and nothing inside them is validated.
            @JsonSubTypes.Type(value = PaymentSenseConnectEAccessTokenParameters.class, name = "ACCESS_TOKEN"),
            @JsonSubTypes.Type(value = PaymentSenseConnectEParameters.class, name = "PAYMENT_DETAILS"),
            @JsonSubTypes.Type(value = PaymentSenseConnectEParameters.class, name = "RESUME_PAYMENT"),
            @JsonSubTypes.Type(value = PaymentSenseConnectECrossReferenceParameters.class, name = "CROSS_REFERENCE_PAYMENT"),
            @JsonSubTypes.Type(value = PaymentSenseConnectEParameters.class, name = "REVOKE_ACCESS_TOKEN"),
            @JsonSubTypes.Type(value = Object.class, name = "PAYMENT_METHODS")
    })
    private Object parameters;

}
