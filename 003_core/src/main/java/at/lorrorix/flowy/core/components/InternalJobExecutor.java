/*
 * Runs one internal job of a given type. It first claims the job through InternalJobManager,
 * either with a shared lock or per instance. If the type asks for it, a heartbeat runs while the
 * job executes, and afterwards the run is recorded as FINISHED or FAILED. When the claim returns
 * empty, nothing runs.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.enums.InternalJobStatus;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class InternalJobExecutor {

    private final InternalJobManager internalJobManager;
    private final ThreadPoolTaskScheduler systemScheduler;
    private final InstanceGlobalSettingAccessor settingAccessor;

    public void execute(final InternalJobType type) {
        final var internalJobIdOptional = type.isWithLock() ? internalJobManager.startWithLocking(type) : internalJobManager.startPerInstance(type);
        if (internalJobIdOptional.isPresent()) {
            if (type.isWithLogs()) {
                log.debug("INTERNAL JOB [{}] start", type);
            }
            final long internalJobId = internalJobIdOptional.get();

            ScheduledFuture<?> heartbeatFuture = null;
            if (type.isWithHeartBeating()) {
                // The interval is read from the settings on each run; the heartbeat ticks on the
                // system scheduler until it is cancelled below.
                heartbeatFuture = systemScheduler.scheduleWithFixedDelay(
                        () -> internalJobManager.updateHeartbeat(internalJobId),
                        Duration.ofMillis(settingAccessor.getCommonValues().getInternalJob().getHeartbeatInMSec())
                );
            }

            InternalJobStatus status;

            try {
                internalJobManager.execute(type);
                status = InternalJobStatus.FINISHED;
            } catch (final Exception exception) {
                status = InternalJobStatus.FAILED;
                log.error("INTERNAL JOB [{}] exception", type, exception);
            }
            try {
                internalJobManager.finish(internalJobId, status);
            } finally {
                // Cancelling in finally stops the heartbeat even when finish throws; passing true
                // interrupts a heartbeat update that is in progress.
                if (heartbeatFuture != null) {
                    heartbeatFuture.cancel(true);
                }
            }
        }
    }
}
