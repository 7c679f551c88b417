/*
 * Describes an email step: recipients, sender, credential, a text template with an optional
 * two-letter locale, variables, attachments and an async flag. Several of these values may be
 * cache paths or raw values.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.email.EmailStepAttachment;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class EmailStepProperties implements StepProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String to;

    @Schema(description = "Supported: cache path, raw value.")
    private String from;

    @Schema(description = "Supported: cache paths, raw values.")
    private List<String> cc;

    @Schema(description = "Supported: cache paths, raw values.")
    private List<String> bcc;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @NotBlank
    private String textTemplate;

    /**
     * A null locale passes this check; any other value must be exactly two characters, such as en.
     */
    @Size(min = 2, max = 2)
    private String locale;

    /**
     * This is a primitive, so an omitted value stays false rather than becoming null.
     */
    private boolean async = false;

    /**
     * The map must be non-null and hold at least one entry; its values are Object, unlike the
     * String-valued map in BodyTemplate.
     */
    @NotNull
    @NotEmpty
    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, Object> variables;

    private List<EmailStepAttachment> attachments;

}
