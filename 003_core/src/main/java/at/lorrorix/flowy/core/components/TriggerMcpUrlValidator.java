/*
 * Accepts a trigger path only if it lies below '/mcp' and every segment after the root is a plain
 * name of letters, digits, hyphens or underscores. A null path counts as valid. Each failure
 * replaces the default violation with its own message, and segment problems are joined into one
 * message.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.lang.Nullable;

public class TriggerMcpUrlValidator
    implements ConstraintValidator<
        TriggerMcpUrl,
        String
        > {

  @Override
  public boolean isValid(
      @Nullable final String url,
      @NotNull final ConstraintValidatorContext cxt
  ) {
    if (url == null) {
      return true;
    }

    if (!url.equals("/mcp") && !url.startsWith("/mcp/")) {
      cxt
          .buildConstraintViolationWithTemplate("the path must start with '/mcp'")
          .addConstraintViolation()
          .disableDefaultConstraintViolation();
      return false;
    }

    if (url.equals("/mcp/") || url.equals("/mcp")) {
      cxt
          .buildConstraintViolationWithTemplate(
              "the path cannot be just '/mcp/' and must contain additional path segments")
          .addConstraintViolation()
          .disableDefaultConstraintViolation();
      return false;
    }

    // split drops trailing empty strings, so '/mcp/orders/' passes like '/mcp/orders', while
    // '/mcp//orders' yields an empty segment that fails the name check. Index 1 is 'mcp' itself,
    // which passes.
    final String[] urlParts = url.split("/");

    final var result = new AtomicBoolean(true);
    // A set keeps one copy of the variable message however many '{name}' segments occur; its
    // iteration order, and so the joined order, is not fixed.
    final Set<String> messages = new HashSet<>();
    for (var i = 1; i < urlParts.length; i++) {
      if (urlParts[i].matches("^\\{([^{}]+)}$")) {
        messages.add("the path cannot contain variables");
        result.set(false);
      } else if (!urlParts[i].matches("^[a-zA-Z0-9_-]+$")) {
        messages.add(
            "part '%s' of the path must contain only letters, numbers, hyphens, or underscores".formatted(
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
