/*
 * Checks paths for the TriggerUrl constraint: null passes, the path must begin with a slash, and
 * each later segment must be either a braced variable or a word of letters, digits, hyphens and
 * underscores. A variable may not be the first segment or follow another variable. Segment errors
 * are collected and reported as one comma-joined message that replaces the default one.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class TriggerUrlValidator implements ConstraintValidator<TriggerUrl, String> {

  @Override
  public boolean isValid(final String url, final ConstraintValidatorContext cxt) {
    if (url == null) {
      return true;
    }
    if (!url.startsWith("/")) {
      cxt
        .buildConstraintViolationWithTemplate("the path must start with a '/'")
        .addConstraintViolation()
        .disableDefaultConstraintViolation();
      return false;
    }
    // Splitting "/a/{id}" gives ["", "a", "{id}"], and the loop skips the leading empty part.
    // Trailing empty strings are dropped, so "/a/" passes, while "/a//b" yields an empty part that
    // fails the word pattern.
    final var urlParts = url.split("/");

    final var result = new AtomicBoolean(true);
    // A set, so a repeated error such as several consecutive variables is reported once; message
    // order is not fixed.
    final var messages = new HashSet<String>();

    // Starts true so that a variable in the first segment is rejected as if it followed another
    // variable.
    final var isPreviousVariable = new AtomicBoolean(true);
    // skip first item
    for (int i = 1; i < urlParts.length; i++) {
      // VARIABLE
      if (urlParts[i].matches("^\\{([^{}]+)}$")) {

        // START WITH VARIABLE OR CONSECUTIVE VARIABLES
        if (isPreviousVariable.get()) {
          messages.add("the path cannot start with a variable or contain consecutive variables");
          result.set(false);
        }

        isPreviousVariable.set(true);
      }
      // NO VARIABLE
      else if (urlParts[i].matches("^[a-zA-Z0-9_-]+$")) {
        isPreviousVariable.set(false);
      }
      // WRONG URL PART
      else {
        messages.add(
          "part '%s' of the path must either be a variable or contain only letters, numbers, hyphens, or underscores".formatted(
              urlParts[i]
            )
        );
        result.set(false);
      }
    }

    if (!result.get()) {
      cxt
        .buildConstraintViolationWithTemplate(String.join(", ", messages))
        .addConstraintViolation()
        .disableDefaultConstraintViolation();
    }

    return result.get();
  }
}
