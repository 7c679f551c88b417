/*
 * Validated time formatting settings: a list of source-target pairs, extended by the rounding
 * settings.
 */
package at.lorrorix.flowy.core.models.steps.properties.time_handler;

import at.lorrorix.flowy.core.models.steps.properties.SourceTarget;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class FormattingFields implements Serializable {

	@NotEmpty
	private List<SourceTarget> converts;

}
