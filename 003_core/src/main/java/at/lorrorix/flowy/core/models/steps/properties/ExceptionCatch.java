package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.NamedSteps;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A catch block: its steps run when the failure matches one of the exception names (simple or
 * fully qualified class names).
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class ExceptionCatch extends NamedSteps {

    @NotEmpty
    private List<String> exceptions;

}
