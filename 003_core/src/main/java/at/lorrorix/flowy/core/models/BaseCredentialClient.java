/*
 * Abstract base that stores the id, modification time and credential type for the clients
 * extending it; subclasses supply only close().
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public abstract class BaseCredentialClient implements CredentialClient {

    private final long id;
    private final OffsetDateTime modifiedOn;
    private final ProcessCredentialType type;
}
