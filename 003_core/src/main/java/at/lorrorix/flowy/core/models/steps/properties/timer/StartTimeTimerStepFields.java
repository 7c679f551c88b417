/*
 * One-field input of a timer step.
 */
package at.lorrorix.flowy.core.models.steps.properties.timer;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The path must be "$." followed by word characters or dots: "$.timer.start" passes, while "$",
 * "$." and "$.a-b" fail the pattern.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class StartTimeTimerStepFields implements Serializable {

    /**
     * Path where a START step stored its instant.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Start time is not valid path")
    private String startTime;

}
