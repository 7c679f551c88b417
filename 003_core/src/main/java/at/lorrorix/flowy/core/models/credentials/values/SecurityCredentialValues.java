/*
 * Lombok bean pairing a passphrase with a key; neither field has validation constraints, so both
 * may be null or blank.
 */
package at.lorrorix.flowy.core.models.credentials.values;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class SecurityCredentialValues {

    /**
     * Passphrase.
     */
    private String passphrase;

    /**
     * Key.
     */
    private String key;

}
