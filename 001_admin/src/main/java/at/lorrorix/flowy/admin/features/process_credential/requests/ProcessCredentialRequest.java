/*
 * Generic create or update payload, where V types the credential values and A types the admin
 * options.
 */
package at.lorrorix.flowy.admin.features.process_credential.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.CredentialFieldToEncrypt;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProcessCredentialRequest<V, A> extends ResourceRequest {

    @NotNull
    private ActiveStatus status;

    @NotNull
    @Valid
    private V values;

    private A adminOptions;

    private List<CredentialFieldToEncrypt> encryptedFields;

    /**
     * Defaults to false when omitted, but an explicit null fails validation.
     */
    @NotNull
    private Boolean isGdprRelevant = false;

}
