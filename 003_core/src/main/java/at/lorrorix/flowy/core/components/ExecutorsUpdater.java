/*
 * Exposes one update operation with no arguments and no result.
 */
package at.lorrorix.flowy.core.components;

public interface ExecutorsUpdater {

	void update();
}
