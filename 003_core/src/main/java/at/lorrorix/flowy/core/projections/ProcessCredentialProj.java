/*
 * Projection of a process credential's id, name, credential type and modification time, without
 * its stored values.
 */
package at.lorrorix.flowy.core.projections;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.time.OffsetDateTime;

public interface ProcessCredentialProj extends IdNameProj {
    ProcessCredentialType getType();

    OffsetDateTime getModifiedOn();
}
