/*
 * Adds an optional credential-type filter to the name and status search. @ParameterObject makes
 * springdoc document each field as a separate query parameter.
 */
package at.lorrorix.flowy.admin.features.process_credential.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
public final class ProcessCredentialSearchRequest extends SearchByNameAndStatusRequest {

    private ProcessCredentialType type;

}
