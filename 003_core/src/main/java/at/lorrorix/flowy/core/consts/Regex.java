/*
 * Regular expression source strings; Patterns compiles several of them.
 */
package at.lorrorix.flowy.core.consts;

public final class Regex {

    /**
     * Matches a path starting with "$.", such as $.order.items[0]; CACHE_PATH_VALIDATION below
     * allows no brackets.
     */
    public static final String CACHE_PATH = "\\$\\.[\\w.\\[\\]]+";

    public static final String JSON = "\\{.+\\}";

    public static final String FLOWY_TEMPLATE = "flowy-template";

    public static final String FLOWY_TEMPLATE_KEY = "<%1$s>(.+)</%1$s>".formatted(FLOWY_TEMPLATE);

    public static final String FLOWY_STATIC_RESOURCE_KEY = "<flowy-static-resource>(.+)</flowy-static-resource>";

    /**
     * Group 1 is an optional class or style attribute, group 2 that attribute alone, and group 3
     * the content.
     */
    public static final String FLOWY_STATIC_RESOURCE_KEY_WITH_SUBTAG = "<flowy-static-resource(\\s+(class=\"[^\"]*\"|style=\"[^\"]*\"))?>(.+)</flowy-static-resource>";

    /**
     * The lazy .*? makes "{{a}} {{b}}" give two matches, not one.
     */
    public static final String FLOWY_MARKDOWN_KEY = "\\{\\{(.*?)\\}\\}";

    public static final String CACHE_PATH_VALIDATION = "\\$\\.[\\w.]+";

    /**
     * Rejects any path containing "/./" or "//", or ending in "/.".
     */
    public static final String FTP_PATH_VALIDATION = "^((?!/\\./)(?!//).)*((?<!/\\.))$";

    public static final String PATH_VARIABLE = "^\\{([^{}]+)}$";

    public static final String PATH_PART = "^[a-zA-Z0-9_-]+$";

    public static final String CACHE_FILE = "Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)";

    public static final String CACHE_FILE_ID = "ID:\\s*(\\d+)";

    private Regex() {}

}
