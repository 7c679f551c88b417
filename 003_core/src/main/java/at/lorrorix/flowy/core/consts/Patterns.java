/*
 * Holds precompiled forms of several Regex strings. Callers reuse one Pattern instead of compiling
 * on each match, and each Pattern can be shared across threads.
 */
package at.lorrorix.flowy.core.consts;

import java.util.regex.Pattern;

public final class Patterns {

    public static final Pattern CACHE_PATH = Pattern.compile(Regex.CACHE_PATH);

    public static final Pattern JSON = Pattern.compile(Regex.JSON);

    public static final Pattern FLOWY_TEMPLATE_KEY = Pattern.compile(Regex.FLOWY_TEMPLATE_KEY);

    public static final Pattern FLOWY_STATIC_RESOURCE_KEY = Pattern.compile(Regex.FLOWY_STATIC_RESOURCE_KEY);

    public static final Pattern FLOWY_STATIC_RESOURCE_KEY_WITH_SUBTAG = Pattern.compile(Regex.FLOWY_STATIC_RESOURCE_KEY_WITH_SUBTAG);

    public static final Pattern FLOWY_MARKDOWN_KEY = Pattern.compile(Regex.FLOWY_MARKDOWN_KEY);

    /**
     * Captures the digits of a bracketed index; in "items[12]" group 1 is "12".
     */
    public static final Pattern ARRAY_CACHE = Pattern.compile("\\[(\\d+)\\]");

    private Patterns() {}

}
