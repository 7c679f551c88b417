/*
 * Describes one archive entry by its folder, its file name and the cache path of its bytes.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a COMPRESS step: its folder, file name and the cached content.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class ZipElement implements Serializable {

    /**
     * Carries no constraint, so null passes validation.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String path;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String name;

    /**
     * Unlike path and name, content must be a cache path such as $.files.report; a raw value such
     * as plain text fails the pattern.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Content is not valid path")
    private String content;

}
