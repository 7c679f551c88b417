package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class CharsetValidator implements ConstraintValidator<Charset, String> {

	@Override
	public boolean isValid(final String charset, final ConstraintValidatorContext cxt) {
		// Null passes. An illegal charset name makes isSupported throw IllegalCharsetNameException
		// instead of returning false.
		return charset == null || java.nio.charset.Charset.isSupported(charset);
	}
}
