/*
 * Immutable pair of a credential's numeric id and its credential type.
 */
package at.lorrorix.flowy.admin.features.process_credential.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

public record ProcessCredentialIdType(
        long id,
        ProcessCredentialType type
) {
}
