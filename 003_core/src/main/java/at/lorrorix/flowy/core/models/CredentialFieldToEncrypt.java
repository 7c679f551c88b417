/*
 * Names one credential field and the kind of encryption request for it.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.CredentialEncryptionRequestType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CredentialFieldToEncrypt {

    /**
     * Bean Validation rejects null, empty or whitespace-only field names when the object is
     * validated.
     */
    @NotBlank
    private String field;

    @NotNull
    private CredentialEncryptionRequestType type;
}
