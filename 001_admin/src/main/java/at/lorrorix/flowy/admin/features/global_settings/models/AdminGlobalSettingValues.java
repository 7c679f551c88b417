/*
 * Holds the admin instance's settings on top of the inherited instance values, grouped into
 * captcha, history, edit-session and MFA blocks that each start with defaults. Each block is
 * @Valid and @NotNull, so bean validation descends into it and applies its @Min limits. A payload
 * that nulls a block or sets a delay below its minimum fails validation.
 */
package at.lorrorix.flowy.admin.features.global_settings.models;

import at.lorrorix.flowy.core.globalsettings.models.InstanceGlobalSettingValues;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class AdminGlobalSettingValues extends InstanceGlobalSettingValues {

    @NotBlank
    private String moduleVersion;

    @Valid
    @NotNull
    private CaptchaValues captcha = new CaptchaValues();

    @Valid
    @NotNull
    private HistoryValues history = new HistoryValues();

    @Valid
    @NotNull
    private EditSessionValues editSession = new EditSessionValues();

    @Valid
    @NotNull
    private MfaValues mfa = new MfaValues();

    @Getter
    @Setter
    public static final class CaptchaValues {

        /**
         * Default 60*60*1000 = 3,600,000 ms, one hour; each delay in these blocks has a 500 ms
         * floor.
         */
        @Min(500)
        private long ttlInMSec = 60 * 60 * 1000L;

        @Min(500)
        private long cleanDelayInMSec = 24 * 60 * 60 * 1000L;

    }

    @Getter
    @Setter
    public static final class HistoryValues {

        /**
         * 90*24*60*60 is 7,776,000 in int, and the trailing 1000L makes the last multiply a long
         * one, giving 7,776,000,000 ms (90 days), beyond int range.
         */
        @Min(500)
        private long ttlInMSec = 90 * 24 * 60 * 60 * 1000L;

        @Min(500)
        private long cleanDelayInMSec = 24 * 60 * 60 * 1000L;

        private boolean cleanEnabled;

        @Min(1000)
        private int cleanUpBatchSize = 10000;

    }

    @Getter
    @Setter
    public static final class EditSessionValues {

        @Min(500)
        private long ttlInMSec = 5 * 60 * 1000L;

        @Min(500)
        private long cleanDelayInMSec = 30 * 60 * 1000;

    }

    @Getter
    @Setter
    public static final class MfaValues {

        private Date startingDate;

        @Min(500)
        private long cleanDelayInMSec = 10 * 60 * 1000;

    }
}
