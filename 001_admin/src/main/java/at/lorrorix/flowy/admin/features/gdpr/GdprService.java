/*
 * Answers the GDPR report queries by asking one repository per object kind for its records flagged
 * as GDPR relevant, returned as id-and-name projections. Seven methods call the same derived
 * finder with the fixed arguments true and ActiveStatus.ACTIVE; modules use a separate query whose
 * filter is defined in the module repository. No state is kept between calls, and each method is a
 * single repository read.
 */
package at.lorrorix.flowy.admin.features.gdpr;

import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.LibraryRepository;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerCronRepository;
import at.lorrorix.flowy.core.repositories.TriggerMessagingRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class GdprService {
    /**
     * The eight repositories map one-to-one onto the eight report methods below.
     */
    private final TriggerRestRepository triggerRestRepository;
    private final TriggerCronRepository triggerCronRepository;
    private final TriggerMessagingRepository triggerMessagingRepository;
    private final ProcessCredentialRepository processCredentialRepository;
    private final ProcessRepository processRepository;
    private final LibraryRepository libraryRepository;
    private final ModuleRepository moduleRepository;
    private final EntityRepository entityRepository;

    List<IdNameProj> restTriggers() {
        // Both filter values are hardcoded: a flagged trigger whose status is not ACTIVE is left
        // out, and when nothing matches the result is an empty list rather than an error.
        return triggerRestRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> cronTriggers() {
        return triggerCronRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> messagingTriggers() {
        return triggerMessagingRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> processes() {
        return processRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> processCredentials() {
        return processCredentialRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> libraries() {
        return libraryRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> entities() {
        return entityRepository.findByIsGdprRelevantAndStatus(true, ActiveStatus.ACTIVE);
    }

    List<IdNameProj> modules() {
        // No status argument is passed, so whether inactive modules are excluded depends entirely
        // on that query.
        return moduleRepository.findGdprRelevantModules();
    }
}
