/*
 * Accepts a REST trigger path that starts with '/' and whose segments are either plain names of
 * letters, digits, hyphens or underscores, or '{variable}' placeholders. No variable may come
 * first and no two variables may follow each other. Null is valid, and segment problems are joined
 * into one message that replaces the default violation.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TriggerRestUrlValidator
    implements ConstraintValidator<
        TriggerRestUrl,
        String
        > {

  @Override
  public boolean isValid(
      final String url,
      final ConstraintValidatorContext cxt
  ) {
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

    // '/' splits into no parts, so the bare root passes.
    final String[] urlParts = url.split("/");

    final var result = new AtomicBoolean(true);
    final Set<String> messages = new HashSet<>();

    // Starts true so that a first-segment variable counts as following a variable: '/{id}' fails,
    // '/users/{id}' passes, and '/users/{id}/{name}' fails at '{name}'. An invalid segment leaves
    // the flag unchanged.
    final var isPreviousVariable = new AtomicBoolean(true);

    for (var i = 1; i < urlParts.length; i++) {
      if (urlParts[i].matches("^\\{([^{}]+)}$")) {
        if (isPreviousVariable.get()) {
          messages.add("the path cannot start with a variable or contain consecutive variables");
          result.set(false);
        }
        isPreviousVariable.set(true);
      } else if (urlParts[i].matches("^[a-zA-Z0-9_-]+$")) {
        isPreviousVariable.set(false);
      } else {
        messages.add(
            "part '%s' of the path must either be a variable or contain only letters, numbers, hyphens, or underscores".formatted(
                urlParts[i]));
        result.set(false);
      }
    }

    if (!result.get()) {
      cxt
          .buildConstraintViolationWithTemplate(String.join(
              ", ",
              messages
          ))
          .addConstraintViolation()
          .disableDefaultConstraintViolation();
    }

    return result.get();
  }
}
