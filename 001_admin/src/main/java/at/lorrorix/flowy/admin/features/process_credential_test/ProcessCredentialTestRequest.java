/*
 * Generic request body that pairs a required, validated set of credential values with an optional
 * list of encryption statuses for its fields.
 */
package at.lorrorix.flowy.admin.features.process_credential_test;

import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class ProcessCredentialTestRequest<T> {

    @Valid
    @NotNull
    private T values;


    private List<CredentialFieldEncryptionStatus> encryptedFields;

}
