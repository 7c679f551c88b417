/*
 * Bean Validation check for encoder step properties: only CHANGE_ENCODING is constrained, and it
 * fails when any convert lacks a source or target encoding. An empty converts list passes, because
 * noneMatch over nothing is true.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.enums.steps.EncoderAction;
import at.lorrorix.flowy.core.models.steps.properties.EncoderStepProperties;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class EncoderStepValidator implements ConstraintValidator<EncoderStep, EncoderStepProperties> {

	@Override
	public boolean isValid(final EncoderStepProperties properties, final ConstraintValidatorContext cxt) {
		// CHANGE_ENCODING needs source and target encoding on every convert
		return !EncoderAction.CHANGE_ENCODING.equals(properties.getAction()) ||
				properties.getConverts().stream()
						.noneMatch(c -> c.getSourceEncoding() == null || c.getTargetEncoding() == null);
	}
}
