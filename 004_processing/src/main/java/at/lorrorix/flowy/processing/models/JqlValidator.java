/*
 * Checks a JQL query string for basic syntax problems without parsing it. validate trims the input
 * and runs three independent checks: parenthesis balance, quote parity and misplaced AND/OR. Each
 * check appends messages to a shared list. The ValidationResult is valid only when that list stays
 * empty. Otherwise the messages are joined with "; " and logged.
 */
package at.lorrorix.flowy.processing.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class JqlValidator {

    public static ValidationResult validate(final String jql) {
        // Null or blank input returns this fixed message at once, without running the checks or
        // logging.
        if (jql == null || jql.trim().isEmpty()) {
            return new ValidationResult(false, "JQL query cannot be empty");
        }

        final List<String> errors = new ArrayList<>();
        final String normalizedJql = jql.trim();

        validateParentheses(normalizedJql, errors);
        validateQuotes(normalizedJql, errors);
        validateOperators(normalizedJql, errors);

        if (!errors.isEmpty()) {
            final String errorMessage = String.join("; ", errors);
            log.warn("JQL validation failed: {}", errorMessage);
            return new ValidationResult(false, errorMessage);
        }

        return new ValidationResult(true, null);
    }

    private static void validateParentheses(final String jql, final List<String> errors) {
        int openCount = 0;
        // Scans left to right with a running count, so order matters and not just totals. For "a)
        // (b" the count drops to -1 at the first ')', and the check reports an error even though
        // the counts match. It returns there, so it adds at most one parenthesis message.
        for (final char c : jql.toCharArray()) {
            if (c == '(') {
                openCount++;
            } else if (c == ')') {
                openCount--;
            }
            if (openCount < 0) {
                errors.add("Unmatched closing parenthesis");
                return;
            }
        }
        if (openCount > 0) {
            errors.add("Unclosed parenthesis");
        }
    }

    private static void validateQuotes(final String jql, final List<String> errors) {
        // check single quotes
        final long singleQuoteCount = jql.chars().filter(ch -> ch == '\'').count();
        // Every single quote counts, escaped or not, so an apostrophe as in "it's" alone makes the
        // count odd.
        if (singleQuoteCount % 2 != 0) {
            errors.add("Unclosed single quote");
        }

        // Check double quotes (accounting for escaped quotes)
        String withoutEscaped = jql.replace("\\\"", "");
        // Escaped \" pairs were removed first, so "a \"b\" c" counts only its two outer quotes and
        // passes.
        final long doubleQuoteCount = withoutEscaped.chars().filter(ch -> ch == '"').count();
        if (doubleQuoteCount % 2 != 0) {
            errors.add("Unclosed double quote");
        }
    }

    private static void validateOperators(final String jql, final List<String> errors) {
        // Check for consecutive logical operators
        if (jql.matches("(?i).*\\s+(AND|OR)\\s+(AND|OR)\\s+.*")) {
            errors.add("Invalid operator sequence: consecutive AND/OR operators");
        }

        // Check for operator at the end
        if (jql.matches("(?i).*\\s+(AND|OR)\\s*$")) {
            errors.add("Query ends with logical operator");
        }

        // Check for operator at the start
        if (jql.matches("(?i)^\\s*(AND|OR)\\s+.*")) {
            errors.add("Query starts with logical operator");
        }
    }

    @Getter
    public static class ValidationResult {
        /**
         * errorMessage is null whenever valid is true.
         */
        private final boolean valid;
        private final String errorMessage;

        public ValidationResult(final boolean valid, final String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }
}
