/*
 * Resizes the process, HTTP and email thread pools to the thread counts in the instance processing
 * settings on each update call. Each pool's core and max size are set to the same value, so every
 * pool runs at a fixed size.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.components.ExecutorsUpdater;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessingExecutorsUpdater implements ExecutorsUpdater {

    private final ThreadPoolTaskExecutor processExecutor;
    private final ThreadPoolTaskExecutor httpExecutor;
    private final ThreadPoolTaskExecutor emailExecutor;
    private final InstanceSettingManager instanceSettingManager;

    @Override
    public void update() {
        updateExecutor(processExecutor,
                instanceSettingManager.getInstanceProcessingSetting().getMaxProcessingThreads());
        updateExecutor(httpExecutor,
                instanceSettingManager.getInstanceProcessingSetting().getMaxTriggerHttpThreads());
        updateExecutor(emailExecutor,
                instanceSettingManager.getInstanceProcessingSetting().getMaxEmailSendingThreads());
    }

    // Order of the two setters keeps the core size from exceeding the max size at any point
    private void updateExecutor(final ThreadPoolTaskExecutor executor, final int maxPoolSize) {
        // Shrinking, for example max 10 to 4: core goes from 10 to 4 first, then max becomes 4.
        if (executor.getMaxPoolSize() > maxPoolSize) {
            executor.setCorePoolSize(maxPoolSize);
            executor.setMaxPoolSize(maxPoolSize);
        } else {
            // Growing, for example max 4 to 10: max rises first so that core 10 stays within it,
            // since ThreadPoolExecutor rejects a max below the core size.
            executor.setMaxPoolSize(maxPoolSize);
            executor.setCorePoolSize(maxPoolSize);
        }
    }

}
