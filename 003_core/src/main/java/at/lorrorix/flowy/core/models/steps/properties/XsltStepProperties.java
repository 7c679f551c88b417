/*
 * Configures an XSLT step using three required "$." paths: the XML input, the stylesheet and the
 * target object.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class XsltStepProperties implements StepProperties {

  @NotBlank
  @Pattern(regexp = "\\$\\.[\\w.]+", message = "Xml is not valid path")
  private String xml;

  @NotBlank
  @Pattern(regexp = "\\$\\.[\\w.]+", message = "Xslt is not valid path")
  private String xslt;

  @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
  @NotBlank
  private String targetObject;
}
