/*
 * Fills cache-path placeholders in an SQL query with values read from the steps cache. When the
 * query contains "{", prepare first rewrites each part matched by Patterns.JSON, replacing paths
 * inside those parts with JSON-encoded values. It then replaces every remaining path in the whole
 * query. A CustomFunction wrapper around a path decides the output. F_QUERY inserts the raw value,
 * F_ARRAY_SQUARE gives array[...], F_ARRAY_ROUND gives parentheses, and F_ARRAY_IN gives "column
 * IN (...)" or 1=1. Paths with no wrapper become SQL literals whose single quotes are doubled.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.processing.enums.CustomFunction;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class JdbcQueryPreparer {

  private final StepsCache stepsCache;
  private final ObjectMapper objectMapper;

  @SneakyThrows
  public String prepare(final Object cache, final String query) {
    // The cheap contains check avoids running the JSON pattern on queries that have no braces.
    final var replacedQuery = query.contains("{") ? replaceJsonParts(cache, query) : query;
    return replaceRegularParts(cache, replacedQuery);
  }

  @SneakyThrows
  private String replaceJsonParts(final Object cache, final String query) {
    final var jsonParts = Patterns.JSON.matcher(query);

    var result = query;

    while (jsonParts.find()) {
      final var jsonPart = jsonParts.group();
      final var matcher = Patterns.CACHE_PATH.matcher(jsonPart);

      var replacedJsonPart = jsonPart;

      while (matcher.find()) {
        final var path = matcher.group();

        Object value = stepsCache.safeGet(path, cache, Object.class);
        if (value != null) {
          if (value instanceof String) {
            // The string is first JSON-encoded and then its single quotes are doubled for an
            // enclosing SQL literal. For example, it's becomes "it''s" with double quotes.
            // Non-strings are inserted through toString.
            value = objectMapper.writeValueAsString(value).replace("'", "''");
          }
        } else {
          value = "null";
        }
        replacedJsonPart = replacedJsonPart.replace(path, value.toString());
      }

      // String.replace rewrites every occurrence of the same JSON part, not just the one found.
      result = result.replace(jsonPart, replacedJsonPart);
    }

    return result;
  }

  @SneakyThrows
  private String replaceRegularParts(final Object cache, final String query) {
    final var matcher = Patterns.CACHE_PATH.matcher(query);
    final var paths = new ArrayList<String>();
    while (matcher.find()) {
      paths.add(matcher.group());
    }
    // longer paths first so that a path is not partially replaced by a shorter one it starts with
    paths.sort(Comparator.comparingInt(String::length).reversed());

    var result = query;
    for (final var path : paths) {
      final var valueFromCache = stepsCache.safeGet(path, cache, Object.class);
      // Wrapper checks run against the original query, while replacements apply to the evolving
      // result. F_QUERY skips prepareValue, so a cached string goes in without quotes, as a raw
      // SQL fragment.
      if (containsCustomFunction(query, CustomFunction.F_QUERY, path)) {
        result = replaceCustomFunction(result, CustomFunction.F_QUERY, path, valueFromCache);
      } else {
        final var value = prepareValue(query, valueFromCache, path);
        if (this.containsCustomFunction(query, CustomFunction.F_ARRAY_SQUARE, path)) {
          result = this.replaceCustomFunction(result, CustomFunction.F_ARRAY_SQUARE, path, value);
        } else if (this.containsCustomFunctionWithParameter(query, path)) {
          result = this.replaceCustomFunction(result, CustomFunction.F_ARRAY_IN, path, value);
        } else if (this.containsCustomFunction(query, CustomFunction.F_ARRAY_ROUND, path)) {
          result = this.replaceCustomFunction(result, CustomFunction.F_ARRAY_ROUND, path, value);
        } else {
          // This replaces every occurrence of the path, and the sort above keeps longer paths
          // intact.
          result = result.replace(path, value.toString());
        }
      }
    }

    return result;
  }

  @SneakyThrows
  private Object prepareValue(final String query, final Object value, final String variable) {
    if (value == null) {
      return "null";
    }

    if (value instanceof final String stringValue) {
      return "'" + stringValue.replace("'", "''") + "'";
    }

    if (value instanceof Map<?, ?> || value instanceof List<?>) {
      if (containsCustomFunction(query, variable)) {
        // For maps, only the values are used and the keys are dropped.
        final var values = value instanceof Map<?, ?> ? ((Map<?, ?>) value).values() : ((Collection<?>) value);
        return values.stream()
            .map(v -> prepareValue(query, v, variable).toString())
            .collect(Collectors.joining(","));
      }

      final String jsonString;
      jsonString = objectMapper.writeValueAsString(value);
      return "'" + jsonString.replace("'", "''")+ "'";
    }

    return value;
  }

  private boolean containsCustomFunction(final String query, final CustomFunction function, final String variable) {
    // This is an exact text match: the function's string form, then the path in parentheses, with
    // no spaces.
    return query.contains(function + "(" + variable + ")");
  }

  private boolean containsCustomFunctionWithParameter(final @NonNull String query, final @NonNull String variable) {
    // F_ARRAY_IN takes two arguments: a first one without commas, then a comma followed by exactly
    // one space, then the path.
    final var regex = CustomFunction.F_ARRAY_IN + "\\([^,]+, " + Pattern.quote(variable) +"\\)";
    return Pattern.compile(regex).matcher(query).find();
  }

  private boolean containsCustomFunction(final String query, final String variable) {
    for (final var function : CustomFunction.values()) {
      // Because && binds tighter than ||, F_ARRAY_IN is checked in its two-argument form, while
      // every function is also checked in the single-argument form.
      if (CustomFunction.F_ARRAY_IN.equals(function) && containsCustomFunctionWithParameter(query, variable)
          || containsCustomFunction(query, function, variable)) {
        return true;
      }
    }
    return false;
  }

  private String replaceCustomFunction(final String query, final CustomFunction function, final String variable, final Object value) {
    return switch (function) {
      case F_ARRAY_SQUARE -> query.replace(
          CustomFunction.F_ARRAY_SQUARE + "(" + variable + ")",
          String.format("array[%s]", value));
      case F_ARRAY_ROUND -> query.replace(
          CustomFunction.F_ARRAY_ROUND + "(" + variable + ")",
          String.format("(%s)", value));
      case F_ARRAY_IN -> prepareFArrayInRequest(query, variable, String.valueOf(value));
      case F_QUERY -> query.replace(CustomFunction.F_QUERY + "(" + variable + ")", String.valueOf(value));
      default -> query;
    };
  }

  private String prepareFArrayInRequest(final String query, final String variable, final String value) {
    // The first argument must consist of word characters and dots, such as t.id.
    final var regex = CustomFunction.F_ARRAY_IN + "\\(([\\w\\.]+), " + Pattern.quote(variable) +"\\)";
    final var pattern = Pattern.compile(regex);
    final var matcher = pattern.matcher(query);

    // without values to filter by, the condition is replaced by an always-true one
    final String replacement;
    // For example, F_ARRAY_IN(t.id, path) with value 1,2 gives t.id IN (1,2). An empty list joins
    // to "" and a null cache value gives "null", and both produce 1=1. replaceAll rewrites every
    // match.
    if (!matcher.find() || value.isEmpty() || value.equals("null")) {
      replacement = "1=1";
    } else {
      final var parameter = matcher.group(1);
      replacement = parameter + " IN " + "(%s)".formatted(value);
    }

    return matcher.replaceAll(replacement);
  }

}
