/*
 * Adds an optional isSystem filter to the inherited search fields, which springdoc exposes as
 * separate query parameters.
 */
package at.lorrorix.flowy.admin.features.process.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Setter
@Getter
@ParameterObject
public class SystemResourceSearchRequest extends ResourceSearchRequest {

  private Boolean isSystem;

}
