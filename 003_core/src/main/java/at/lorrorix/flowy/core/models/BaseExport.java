package at.lorrorix.flowy.core.models;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Root of every export; exported objects are matched by name on import.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public abstract class BaseExport {

    @NotEmpty
    private String name;
}
