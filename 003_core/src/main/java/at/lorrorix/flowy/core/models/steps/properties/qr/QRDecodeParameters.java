/*
 * Serializable, validated input for a QR decode step, naming the cached image to read; @NotNull
 * alone still accepts an empty or blank path.
 */
package at.lorrorix.flowy.core.models.steps.properties.qr;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class QRDecodeParameters implements Serializable {

    /**
     * Cache path of the image to be decoded.
     */
    @NotNull
    @Schema(description = "Path to the image in the cache to be decoded.")
    private String sourceImage;
}
