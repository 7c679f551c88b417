/*
 * Selects the direction, INCREMENT or DECREMENT, that a counter step applies.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum CounterAction {
    INCREMENT,
    DECREMENT
}
