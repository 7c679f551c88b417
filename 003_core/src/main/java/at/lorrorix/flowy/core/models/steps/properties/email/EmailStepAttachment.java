package at.lorrorix.flowy.core.models.steps.properties.email;

import at.lorrorix.flowy.core.enums.MediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Binary content types expect Base64 text at the content path; JSON and XML serialize the cached
 * object.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class EmailStepAttachment implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String content;

    @NotNull
    private MediaType contentType;

}
