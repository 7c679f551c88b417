package at.lorrorix.flowy.core.models.steps.properties.qr;

import at.lorrorix.flowy.core.enums.steps.ErrorCorrectionLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Size is accepted only within 100 to 3500 and defaults to 400. Content must be non-null but may
 * be empty.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class QRGenerateParameters implements Serializable {

    /**
     * Content to be encoded.
     */
    @Schema(description = "Content to be encoded. Supported: cache path, raw value.")
    @NotNull
    private String content;

    /**
     * Size of the QR code image.
     */
    @Positive
    @Min(100)
    @Max(3500)
    private int size = 400;

    /**
     * Determines how robust the QR code is to damage.
     */
    @NotNull
    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.LOW;
}
