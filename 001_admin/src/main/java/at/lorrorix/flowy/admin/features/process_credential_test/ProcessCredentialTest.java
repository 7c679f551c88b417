/*
 * Immutable result of one credential probe: a validity flag and an error message that stays null
 * when only the flag is given.
 */
package at.lorrorix.flowy.admin.features.process_credential_test;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
final class ProcessCredentialTest {

    private final Boolean isValid;
    private final String error;

    ProcessCredentialTest(final boolean isValid) {
        this.isValid = isValid;
        error = null;
    }
}
