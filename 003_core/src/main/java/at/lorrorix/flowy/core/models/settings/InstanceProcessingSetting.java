/*
 * Groups the thread-pool sizes and processing time limits for triggers, email sending and general
 * processing, and validation requires each of them to be positive.
 */
package at.lorrorix.flowy.core.models.settings;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class InstanceProcessingSetting {

    @Positive
    private int maxTriggerHttpThreads = 16;

    /**
     * The allowed range is 1 to 3600000; the no-args constructor keeps the 30000 default, while
     * the all-args constructor overwrites it.
     */
    @Positive
    @Max(value = 3600000L)
    private int maxTriggerHttpProcessingInMSec = 30000;

    @Positive
    @Max(value = 3600000L)
    private int maxTriggerMcpProcessingInMSec = 30000;

    @Positive
    private int maxProcessingThreads = 16;

    @Positive
    private int maxEmailSendingThreads = 4;

}
