/*
 * Request holding the name, language and text of a template translation, each of which must be
 * non-blank on validation.
 */
package at.lorrorix.flowy.admin.features.text_template.requests;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TemplateTranslationRequest {

    @NotBlank
    private String name;

    @NotBlank
    private String language;

    @NotBlank
    private String text;

}
