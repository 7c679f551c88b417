/*
 * Request for a text template that adds a non-blank body, a required engine and optional variable
 * configurations keyed by string to the common resource request fields.
 */
package at.lorrorix.flowy.admin.features.text_template.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.models.VariableConfig;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TextTemplateRequest extends ResourceRequest {

    @NotBlank
    private String body;

    @NotNull
    private TemplateEngineType engine;

    private Map<String, VariableConfig> variableConfigs;

}
