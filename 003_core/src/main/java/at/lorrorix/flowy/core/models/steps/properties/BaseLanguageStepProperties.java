/*
 * Holds settings shared by language steps: a credential name, given as a cache path or raw value,
 * and a set of library names.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class BaseLanguageStepProperties implements StepProperties {

    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Because this is a Set, duplicate names collapse, and equality compares the whole set.
     */
    private Set<String> librariesNames;

}
