/*
 * Pairs a source path with a target path. Both must be non-blank and match "$." followed by word
 * characters or dots, so "$.a.b" passes and "a.b" fails.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class SourceTarget implements Serializable {

    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source object is not valid path")
    private String sourceObject;
    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;
}
