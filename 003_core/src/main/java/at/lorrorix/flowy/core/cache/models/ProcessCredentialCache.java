/*
 * Cached credential: its status, type, configuration values and the encryption status of its
 * fields. ProcessCredentialCoreEntryListener reads the type of each updated entry to decide
 * whether CredentialsManager rebuilds a client from it.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class ProcessCredentialCache extends AbstractCache {

    private final ActiveStatus status;

    private final ProcessCredentialType type;

    private final Map<String, Object> values;

    private final List<CredentialFieldEncryptionStatus> encryptedFields;

    public ProcessCredentialCache(
            final long id,
            @NonNull final OffsetDateTime modifiedOn,
            @NonNull final String name,
            @NonNull final ActiveStatus status,
            @NonNull final ProcessCredentialType type,
            @NonNull final Map<String, Object> values,
            @NonNull final List<CredentialFieldEncryptionStatus> encryptedFields
    ) {
        // modifiedOn keeps its own offset, and the values map and field list are stored as the
        // caller passed them, without copies.
        super(id, name, modifiedOn);
        this.status = status;
        this.type = type;
        this.values = values;
        this.encryptedFields = encryptedFields;
    }
}
