/*
 * Query parameters for a resource search that add a permission type to the inherited name and
 * status filters; springdoc exposes each field as its own parameter.
 */
package at.lorrorix.flowy.admin.features.resource.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.core.enums.PermissionType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class ResourceSearchRequest extends SearchByNameAndStatusRequest {

    private PermissionType permissionType;
}
