/*
 * Search filter for libraries that adds an optional library type to the inherited resource search
 * fields, which springdoc documents as separate query parameters.
 */
package at.lorrorix.flowy.admin.features.library.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;
import at.lorrorix.flowy.core.enums.LibraryType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class LibrariesRequest extends ResourceSearchRequest {

    private LibraryType type;

}
