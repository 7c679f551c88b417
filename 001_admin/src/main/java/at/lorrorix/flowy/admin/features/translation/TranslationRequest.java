/*
 * Request body for a global translation: a language of exactly two characters and non-blank text,
 * on top of common resource fields such as the name, which the service's mapper reads.
 */
package at.lorrorix.flowy.admin.features.translation;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class TranslationRequest extends ResourceRequest {

    @NotBlank
    @Size(min = 2, max = 2)
    private String language;

    @NotBlank
    private String text;

}
