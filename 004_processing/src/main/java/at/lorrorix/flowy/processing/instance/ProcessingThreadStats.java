/*
 * Reports a snapshot of busy and spare threads for four pools: the system scheduler and the HTTP,
 * process and email executors. The active count of each pool is read once, and the second value is
 * derived by subtracting it from that pool's capacity. The four pairs are then wrapped in a
 * ProcessingThreadsStats.
 */
package at.lorrorix.flowy.processing.instance;

import at.lorrorix.flowy.core.instance.InstanceThreadStats;
import at.lorrorix.flowy.core.instance.models.ProcessingThreadsStats;
import at.lorrorix.flowy.core.instance.models.ThreadsCount;
import at.lorrorix.flowy.core.instance.models.ThreadsStats;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessingThreadStats implements InstanceThreadStats {

    private final ThreadPoolTaskExecutor processExecutor;

    private final ThreadPoolTaskExecutor httpExecutor;

    private final ThreadPoolTaskExecutor emailExecutor;

    private final ThreadPoolTaskScheduler systemScheduler;

    @Override
    public ThreadsStats getStats() {
        // Each active count is read into a local variable so both values of a pair use the same
        // reading, but the pools keep running, so the four readings are not taken at one instant.
        final int systemActiveCount = this.systemScheduler.getActiveCount();
        final int httpActiveCount = this.httpExecutor.getActiveCount();
        final int processingActiveCount = this.processExecutor.getActiveCount();
        final int emailActiveCount = this.emailExecutor.getActiveCount();

        return new ProcessingThreadsStats(
            new ThreadsCount(systemActiveCount, this.systemScheduler.getPoolSize() - systemActiveCount),
            new ThreadsCount(httpActiveCount, this.httpExecutor.getMaxPoolSize() - httpActiveCount),
            new ThreadsCount(processingActiveCount, this.processExecutor.getMaxPoolSize() - processingActiveCount),
            new ThreadsCount(emailActiveCount, this.emailExecutor.getMaxPoolSize() - emailActiveCount)
        );
    }

}
