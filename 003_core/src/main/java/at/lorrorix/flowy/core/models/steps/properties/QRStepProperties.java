/*
 * Describes a QR code step that generates or decodes. It inherits its target from
 * TargetObjectProperties, and its action value picks the class of parameters.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.QRAction;
import at.lorrorix.flowy.core.models.steps.properties.qr.QRDecodeParameters;
import at.lorrorix.flowy.core.models.steps.properties.qr.QRGenerateParameters;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class QRStepProperties extends TargetObjectProperties {

    /**
     * Its name is the type id for parameters, even though that field is not called fields.
     */
    @NotNull
    private QRAction action;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // Each action has its own parameters class. The @Schema text repeats this mapping for
            // the API docs.
            @JsonSubTypes.Type(value = QRGenerateParameters.class, name = "GENERATE"),
            @JsonSubTypes.Type(value = QRDecodeParameters.class, name = "DECODE")
    })
    @Schema(description = """
            GENERATE: QRGenerateParameters,
            DECODE: QRDecodeParameters
            """)
    private Object parameters;

}
