/*
 * Internal job CLEAN_EDIT_SESSION deletes edit sessions whose modification time is older than the
 * configured edit-session time to live. The cutoff is computed from the global settings at the
 * start of each run, and the delete happens inside the transaction that execute opens.
 */
package at.lorrorix.flowy.admin.jobs;

import at.lorrorix.flowy.admin.features.edit_session.EditSessionAdminRepository;
import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;

import java.time.Duration;
import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class CleanEditSessionInternalJob implements InternalJob {

    private final EditSessionAdminRepository editSessionRepository;
    private final AdminGlobalSettingManager globalSettingManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_EDIT_SESSION;
    }

    @Transactional
    @Override
    public void execute() {
        // The cutoff is now minus the TTL. For example, a TTL of 3600000 ms at 12:00 deletes
        // sessions last modified before 11:00.
        var date = OffsetDateTime.now().minus(Duration.ofMillis(globalSettingManager.getValues().getEditSession().getTtlInMSec()));
        // Derived delete queries modify data, so this call relies on the transaction opened by
        // @Transactional on execute.
        editSessionRepository.deleteByModifiedOnBefore(date);
    }
}
