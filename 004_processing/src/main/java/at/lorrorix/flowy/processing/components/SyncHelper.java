/*
 * Returns whether to detach, from two activity times and the modification time of the matching
 * active credential in the credential cache.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SyncHelper {

    private final ProcessCredentialCacheService processCredentialCacheService;

    public boolean isNeedToDetach(final Set<String> names, final OffsetDateTime lastSync, final Instant inactiveInstant, final Instant lastActive,
            final String instantName) {
        // Starts as true and stays true unless inactiveInstant is before lastActive and an active
        // credential named instantName is found among the given names. For example, with lastSync
        // at 10:00, a matching credential modified at 09:00 gives false and one modified at 11:00
        // gives true.
        var needToDetach = true;
        if (inactiveInstant.isBefore(lastActive)) {
            List<ProcessCredentialCache> processCredentials = processCredentialCacheService.getByNameInAndStatus(names, ActiveStatus.ACTIVE);
            for (ProcessCredentialCache credential : processCredentials) {
                if (credential.getName().equals(instantName)) {
                    needToDetach = credential.getModifiedOn().isAfter(lastSync);
                    break;
                }
            }
        }
        return needToDetach;
    }
}
