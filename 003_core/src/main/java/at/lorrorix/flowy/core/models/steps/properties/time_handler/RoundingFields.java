/*
 * Time rounding settings: the inherited conversion list plus a rounding direction.
 */
package at.lorrorix.flowy.core.models.steps.properties.time_handler;

import at.lorrorix.flowy.core.enums.RoundingType;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class RoundingFields extends FormattingFields {

	@NotNull
	private RoundingType roundingType = RoundingType.DOWN;

}
