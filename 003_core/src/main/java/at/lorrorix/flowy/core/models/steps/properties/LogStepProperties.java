package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class LogStepProperties implements StepProperties {

    /**
     * Cache paths inside the text are replaced by their values before it is written to the debug
     * log.
     */
    @NotNull
    @Schema(description = "Supported: text with cache paths.")
    private String message;

}
