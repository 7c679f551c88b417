/*
 * Typed instance settings with working defaults, grouped into nested objects for security,
 * instance timing and internal jobs. Marking a field @Valid makes validation cascade into the
 * instance and internal job groups.
 */
package at.lorrorix.flowy.core.globalsettings.models;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InstanceGlobalSettingValues {

    /**
     * The default of 172800000 ms is 48 hours; the minimum is 500 ms.
     */
    @Min(500)
    private long userRegisterTokenTtlInMSec = 172800000;
    @Min(1)
    private int systemSchedulerPoolSize = 10;
    private Security security = new Security();
    @Valid
    private Instance instance = new Instance();
    @Valid
    @NotNull
    private InternalJobValues internalJob = new InternalJobValues();

    @Getter
    @Setter
    public static final class InternalJobValues {
        /**
         * By default the 45000 ms heartbeat is shorter than the 60000 ms timeout.
         */
        @Min(500)
        private long heartbeatInMSec = 45000;
        @Min(500)
        private long timeoutInMSec = 60000;
    }

    @Getter
    @Setter
    public static final class Instance {
        @Min(500)
        private long heartbeatInMSec = 60000;
        @Min(500)
        private long statisticInMSec = 10000;
        /**
         * Bounded between 500 ms and 86400000 ms, which is 24 hours; the default of 300000 ms is 5
         * minutes.
         */
        @Min(500)
        @Max(86400000)
        private long statisticsRetentionPeriodInMSec = 300000;
    }

    @Getter
    @Setter
    public static final class Security {
        private List<String> prometheusMetricsWhitelist = new ArrayList<>();
    }

}
