/*
 * The event body: its content type and text, both required and both given as a cache path or raw
 * value.
 */
package at.lorrorix.flowy.core.models.steps.properties.outlook_calendar;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OutlookCalendarBody implements Serializable {

    /**
     * text or html.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String contentType;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String content;

}
