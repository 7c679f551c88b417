/*
 * Contract for components that report thread statistics as a ThreadsStats snapshot.
 */
package at.lorrorix.flowy.core.instance;

import at.lorrorix.flowy.core.instance.models.ThreadsStats;

public interface InstanceThreadStats {
	ThreadsStats getStats();
}
