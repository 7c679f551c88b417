/*
 * Reports how busy two Spring thread pools are, giving active and free thread counts for the
 * system scheduler and the HTTP executor, as the core InstanceThreadStats contract asks.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.core.instance.InstanceThreadStats;
import at.lorrorix.flowy.core.instance.models.ThreadsCount;
import at.lorrorix.flowy.core.instance.models.ThreadsStats;

import lombok.AllArgsConstructor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class AdminThreadStats implements InstanceThreadStats {
    private final ThreadPoolTaskScheduler systemScheduler;
    private final ThreadPoolTaskExecutor httpExecutor;

    @Override
    public ThreadsStats getStats() {
        // Each active count is read once and reused, so the reported active value matches the one
        // subtracted to get the free count.
        final var systemActiveCount = this.systemScheduler.getActiveCount();
        final var httpActiveCount = this.httpExecutor.getActiveCount();
        // Free threads are derived differently per pool: the scheduler subtracts from its current
        // pool size, the HTTP executor from its maximum. For example, an executor with a maximum
        // of 50 and 12 active reports 38 free, even if fewer threads exist yet.
        return new ThreadsStats(
                new ThreadsCount(systemActiveCount, this.systemScheduler.getPoolSize() - systemActiveCount),
                new ThreadsCount(httpActiveCount, this.httpExecutor.getMaxPoolSize() - httpActiveCount));
    }
}
