/*
 * Extends the inherited name-and-status search with an optional permission-type filter; springdoc
 * documents its fields as separate request parameters.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;
import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class SystemPermissionSearchRequest extends SearchByNameAndStatusRequest {

    private EntityPermissionType permissionType;


}
