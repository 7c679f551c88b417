/*
 * Maps each CSV qualifier option to the character it stands for, with NONE using '\0'.
 */
package at.lorrorix.flowy.core.enums;

public enum CsvQualifier {

    NONE('\0'),
    SINGLE_QUOTES('\''),
    DOUBLE_QUOTES('"');

    private final Character value;

    CsvQualifier(final Character value) {
        this.value = value;
    }

    public Character getValue() {
        return value;
    }
}
