package at.lorrorix.flowy.core.components;

import org.springframework.stereotype.Component;

/**
 * Helpers for values that are spliced into SQL text instead of being bound as parameters.
 */
@Component
public class SqlQueryManager {

    /**
     * Makes a resource name safe inside a JSON string or JSON path string that itself sits in a
     * SQL string literal: backslash and double quote are escaped for JSON, then single quotes are
     * doubled for SQL. Example: it's "x" becomes it''s \"x\".
     */
    public String escapeResourceName(final String name) {
        return name
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "''");
    }
}
