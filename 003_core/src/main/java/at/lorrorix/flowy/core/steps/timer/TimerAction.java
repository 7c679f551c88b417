/*
 * Enum constants naming the two timer actions, START and END.
 */
package at.lorrorix.flowy.core.steps.timer;

public enum TimerAction {
	START,
	END,
}
