/*
 * Accepts a string as a charset name when the JVM supports it; null passes, and malformed names
 * are reported as invalid instead of throwing.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class CharsetValidator implements ConstraintValidator<Charset, String> {

	@Override
	public boolean isValid(final String charset, final ConstraintValidatorContext cxt) {
		if (charset == null) {
			return true;
		}
		try {
			return java.nio.charset.Charset.isSupported(charset);
		} catch (final java.nio.charset.IllegalCharsetNameException e) {
			return false;
		}
	}
}
