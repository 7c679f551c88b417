/*
 * Search filters for static resources, adding an optional type to the shared search request;
 * @ParameterObject exposes the fields as individual query parameters.
 */
package at.lorrorix.flowy.admin.features.static_resource.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.core.enums.StaticResourceType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
public class StaticResourceSearchRequest extends ResourceSearchRequest {

    private StaticResourceType type;

}
