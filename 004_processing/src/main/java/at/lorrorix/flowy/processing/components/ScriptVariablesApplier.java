/*
 * Rewrites a script's variable references against a map of variables and, in apply, also against
 * credentials. Three helper calls are replaced inline first. Two of them become "true" or "false"
 * depending on whether their path resolves (and is non-null); the third becomes its path or its
 * default text. Only then are "$." prefixes stripped from variable names and "#" prefixes from
 * credential names. Any reference still matching the cache-path pattern throws
 * IllegalArgumentException.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.processing.enums.CustomFunction;

import com.jayway.jsonpath.PathNotFoundException;

import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class ScriptVariablesApplier {

    private static final Pattern F_IS_VAR_DEFINED_PATTERN = Pattern.compile(CustomFunction.F_IS_VAR_DEFINED + "\\(\\s*(\\$\\.[\\w.\\[\\]]+)\\s*\\)");
    private static final Pattern F_IS_VAR_DEFINED_AND_NOT_NULL_PATTERN = Pattern.compile(CustomFunction.F_IS_VAR_DEFINED_AND_NOT_NULL + "\\(\\s*(\\$\\.[\\w.\\[\\]]+)\\s*\\)");
    /**
     * The default argument runs to the ")" that closes the call on the same line; it may hold one level of parentheses.
     */
    private static final Pattern F_CHECK_DEFINED_AND_NOT_NULL_DEFAULT_PATTERN = Pattern.compile(CustomFunction.F_CHECK_DEFINED_AND_NOT_NULL_DEFAULT + "\\(\\s*(\\$\\.[\\w.\\[\\]]+)\\s*,\\s*((?:[^()\\r\\n]|\\([^()\\r\\n]*\\))+)\\s*\\)");

    private final StepsCache stepsCache;

    /**
     * Helper calls must be resolved before prefix stripping, because their patterns only match
     * arguments that still start with "$."; a path kept by the default helper is then stripped
     * like any other reference.
     */
    public String applyVariables(final String script, final Map<String, Object> variables) {
        final var isDefinedReplacedScript = applyFIsVarDefined(script, variables);
        final var isVarDefinedAndNotNullReplacedScript = applyFIsVarDefinedAndNotNull(isDefinedReplacedScript, variables);
        final var fCheckDefinedAndNotNullDefaultReplacedScript = applyFCheckDefinedAndNotNullDefault(isVarDefinedAndNotNullReplacedScript, variables);
        return applyToScript(fCheckDefinedAndNotNullDefaultReplacedScript, variables, "$.");
    }

    public String apply(final String script, final Map<String, Object> variables, final Map<String, Object> credentials) {
        // Credentials are applied to the already variable-applied script, so the
        // undefined-reference check runs after both passes.
        return applyToScript(applyVariables(script, variables), credentials, "#");
    }

    private String applyFIsVarDefined(final String script, final Map<String, Object> variables) {
        final var matcher = F_IS_VAR_DEFINED_PATTERN.matcher(script);
        var replacedScript = script;

        // Matching runs over the original text while replacements go into the copy; replace swaps
        // every identical call at once.
        while (matcher.find()) {
            final var varDefinedFunction = matcher.group();
            final var path = matcher.group(1).trim();

            boolean isVarExist = true;
            try {
                // Only a PathNotFoundException counts as undefined; a path holding null still
                // counts as defined.
                stepsCache.get(path, variables, Object.class);
            } catch (PathNotFoundException exception) {
                isVarExist = false;
            }
            replacedScript = replacedScript.replace(varDefinedFunction, Boolean.toString(isVarExist));
        }
        return replacedScript;
    }

    private String applyFIsVarDefinedAndNotNull(final String script, final Map<String, Object> variables) {
        final var matcher = F_IS_VAR_DEFINED_AND_NOT_NULL_PATTERN.matcher(script);
        var replacedScript = script;

        while (matcher.find()) {
            final var varDefinedFunction = matcher.group();
            final var path = matcher.group(1).trim();

            boolean isVarExistAndNotNull;
            try {
                final Object value = stepsCache.get(path, variables, Object.class);
                isVarExistAndNotNull = value != null;
            } catch (PathNotFoundException exception) {
                isVarExistAndNotNull = false;
            }
            replacedScript = replacedScript.replace(varDefinedFunction, Boolean.toString(isVarExistAndNotNull));
        }
        return replacedScript;
    }

    private String applyFCheckDefinedAndNotNullDefault(final String script, final Map<String, Object> variables) {
        final var matcher = F_CHECK_DEFINED_AND_NOT_NULL_DEFAULT_PATTERN.matcher(script);
        var replacedScript = script;

        while (matcher.find()) {
            final var varDefinedFunction = matcher.group();
            final var path = matcher.group(1).trim();
            final var defaultScript = matcher.group(2).trim();

            Object result;
            try {
                final Object value = stepsCache.get(path, variables, Object.class);
                // Example: a default call on $.order.id with default 0 becomes $.order.id when the
                // value is non-null, which applyToScript turns into order.id if order is a
                // variable; a null or missing value gives 0.
                result = value == null ? defaultScript : path;
            } catch (PathNotFoundException exception) {
                result = defaultScript;
            }
            
            replacedScript = replacedScript.replace(varDefinedFunction, result.toString());
        }
        return replacedScript;
    }

    private String applyToScript(final String script, final Map<String, Object> values, final String variablePrefix) {
        var result = script;

        for (final var entry : values.entrySet()) {
            // Only the prefix is removed where prefix plus key occurs; the values themselves are
            // never put into the script.
            result = result.replace(variablePrefix + entry.getKey(), entry.getKey());
        }

        checkUndefinedVariables(result);

        return result;
    }

    private void checkUndefinedVariables(final String script) {
        // All references left after replacement are collected and reported together in one
        // message.
        final var results = Patterns.CACHE_PATH.matcher(script).results().map(MatchResult::group).toList();
        if (!results.isEmpty()) {
            throw new IllegalArgumentException("Variables %s were not found".formatted(results));
        }

    }

}
