/*
 * Configures an XML step: a required action plus source and target locations that must be written
 * as dotted "$." paths.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.steps.xmlstep.XmlAction;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class XmlStepProperties implements StepProperties {

  @NotNull private XmlAction action;

  @NotBlank
  @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source object is not valid path")
  private String sourceObject;

  @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
  @NotBlank
  private String targetObject;
}
