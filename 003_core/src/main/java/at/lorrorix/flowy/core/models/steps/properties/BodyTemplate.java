/*
 * A serializable text template with an optional two-letter locale and string variables; Lombok
 * generates the accessors, both constructors and field-wise equality.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public final class BodyTemplate implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String textTemplate;

    /**
     * A null locale passes this check; any other value must be exactly two characters, such as en.
     */
    @Size(min = 2, max = 2)
    private String locale;

    private Map<String, String> variables;

}
