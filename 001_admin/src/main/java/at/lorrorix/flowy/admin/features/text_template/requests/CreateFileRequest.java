/*
 * Request body with a non-blank template body, a required engine type and an optional map of
 * variable configurations keyed by string; the constraints apply only where the request is
 * validated.
 */
package at.lorrorix.flowy.admin.features.text_template.requests;

import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.models.VariableConfig;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class CreateFileRequest {

    @NotBlank
    private String templateBody;

    private Map<String, VariableConfig> variables;

    @NotNull
    private TemplateEngineType type;

}
