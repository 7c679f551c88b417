/*
 * Internal job identified as CLEAN_CAPTCHA. Each run passes all of its work to
 * CaptchaService.cleanUp. InternalJobsRegistrar schedules runs of this job type on a fixed delay.
 */
package at.lorrorix.flowy.admin.jobs;

import at.lorrorix.flowy.admin.features.captcha.CaptchaService;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
final class CleanCaptchaInternalJob implements InternalJob {
    private final CaptchaService captchaService;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_CAPTCHA;
    }

    @Override
    public void execute() {
        captchaService.cleanUp();
    }
}
