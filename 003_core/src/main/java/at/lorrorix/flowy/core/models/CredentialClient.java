/*
 * Contract for credential-backed clients: identity, modification time, credential type, and a
 * close() that releases what the client holds open.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.io.IOException;
import java.time.OffsetDateTime;

public interface CredentialClient {

    long getId();

    OffsetDateTime getModifiedOn();

    ProcessCredentialType getType();

    void close() throws IOException;
}
