package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of five conversions between time values, minutes and seconds.
 */
public enum TimeHandlerAction {
    TIME_TO_MINUTES,
    TIME_TO_SECONDS,
    MINUTES_TO_TIME,
    SECONDS_TO_TIME,
    TIME_DIFFERENCE
}
