/*
 * Describes one payment terminal step: the action to run, the credential to use, an optional place
 * to store the outcome, and parameters whose class depends on the action. Jackson reads the action
 * string both into the enum field and as the type id for parameters. Bean Validation then checks
 * the fields and cascades into the chosen parameter object.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.PaymentSensePacAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacReportParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacRequestIdParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacSignatureParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacStartTransactionParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacTerminalIdParameters;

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
 * No type id is expected on the object itself; only parameters is polymorphic.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class PaymentSensePacProperties implements StepProperties {

    /**
     * Rejected when null; the enum constant names double as the subtype names listed on
     * parameters.
     */
    @NotNull
    private PaymentSensePacAction action;

    @Schema(description = "Supported: cache path, raw value.")
    @NotBlank
    private String credentialName;

    /**
     * Same path rule as the Connect-E step: null is allowed, otherwise e.g. "$.terminal.list"
     * passes while "terminal" fails.
     */
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @Valid
    @Schema(description = """
                    GET_TERMINALS: null,
                    GET_TERMINAL: PaymentSensePacTerminalIdParameters,
                    START_TRANSACTION: PaymentSensePacStartTransactionParameters,
                    GET_TRANSACTION: PaymentSensePacRequestIdParameters,
                    SIGNATURE: PaymentSensePacSignatureParameters,
                    START_REPORT: PaymentSensePacReportParameters,
                    CANCEL_TRANSACTION: PaymentSensePacRequestIdParameters,
                    GET_REPORT: PaymentSensePacRequestIdParameters
                    """)
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // GET_TERMINALS takes no typed parameters and binds to Object; GET_TRANSACTION,
            // CANCEL_TRANSACTION and GET_REPORT all share PaymentSensePacRequestIdParameters, so
            // changing that class affects all three actions.
            @JsonSubTypes.Type(value = Object.class, name = "GET_TERMINALS"),
            @JsonSubTypes.Type(value = PaymentSensePacTerminalIdParameters.class, name = "GET_TERMINAL"),
            @JsonSubTypes.Type(value = PaymentSensePacStartTransactionParameters.class, name = "START_TRANSACTION"),
            @JsonSubTypes.Type(value = PaymentSensePacRequestIdParameters.class, name = "GET_TRANSACTION"),
            @JsonSubTypes.Type(value = PaymentSensePacSignatureParameters.class, name = "SIGNATURE"),
            @JsonSubTypes.Type(value = PaymentSensePacReportParameters.class, name = "START_REPORT"),
            @JsonSubTypes.Type(value = PaymentSensePacRequestIdParameters.class, name = "CANCEL_TRANSACTION"),
            @JsonSubTypes.Type(value = PaymentSensePacRequestIdParameters.class, name = "GET_REPORT")
    })
    private Object parameters;

}
