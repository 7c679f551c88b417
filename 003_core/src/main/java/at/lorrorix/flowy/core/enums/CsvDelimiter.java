package at.lorrorix.flowy.core.enums;

public enum CsvDelimiter {

    COMMA(','),
    SEMICOLON(';'),
    TAB('\t'),
    PIPE('|'),
    /**
     * The character comes from the step's customDelimiter, so CUSTOM holds no value of its own.
     */
    CUSTOM(null);

    private final Character value;

    CsvDelimiter(final Character value) {
        this.value = value;
    }

    public Character getValue() {
        return value;
    }
}
