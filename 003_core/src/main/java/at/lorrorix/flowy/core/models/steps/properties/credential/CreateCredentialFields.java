/*
 * Extends the credential fields with a required target path.
 */
package at.lorrorix.flowy.core.models.steps.properties.credential;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CreateCredentialFields extends CredentialFields {

    /**
     * The regex must match the whole value, so "$.a.b" passes while "a.b" or "$." fail.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;
}
