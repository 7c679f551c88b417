package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects the unit of a time difference result: SECONDS, MINUTES or TIME.
 */
public enum TimeDifferenceResultFormat {
    SECONDS,
    MINUTES,
    TIME
}
