/*
 * Library request body that adds status, type and a GDPR flag to the shared resource request
 * fields.
 */
package at.lorrorix.flowy.admin.features.library.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.LibraryType;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class LibraryRequest extends ResourceRequest {

    /**
     * Status, type and flag must all be non-null under bean validation.
     */
    @NotNull
    private ActiveStatus status;

    @NotNull
    private LibraryType type;

    @NotNull
    private Boolean isGdprRelevant = false;

}
